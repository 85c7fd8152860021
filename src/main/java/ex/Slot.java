package ex;

/**
 * A slot of the chassis and the kinds of module that can answer in it.
 */
public class Slot {
    private Slot() {}

    public enum Type {
        Fgen,
        Dmm,
    }
}
