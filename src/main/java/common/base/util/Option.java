/*
 * A value that may be absent.
 */
package common.base.util;

public class Option<T> {

    private final T value;

    private Option(T value) {
        this.value = value;
    }

    /**
     * @return an undefined option when value is null
     */
    public static <T> Option<T> of(T value) {
        return new Option<>(value);
    }

    public boolean defined() {
        return value != null;
    }

    public T value() {
        return value;
    }
}
