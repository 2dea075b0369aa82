package pb;

abstract class e_2 {
}
