/*
 * Empty link between SequenceWrapping and SequenceCollecting in the inheritance chain.
 */
package pb;

abstract class SequencesJvm extends SequenceWrapping {
}
