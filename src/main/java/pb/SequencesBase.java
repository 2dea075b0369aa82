/*
 * Empty root of the chain of abstract helper classes behind Sequences.
 */
package pb;

abstract class SequencesBase {
}
