/*
 * Generic callback whose implementers receive a value of type T through dataReady.
 */
package wiki.depasquale.datahunter.util;

public interface DataReadyListener<T> {
    void dataReady(T data);
}
