package pb;

abstract class g_2 extends f_2 {
}
