/*
 * Contract whose single get method returns an RxJava Observable of any element type.
 */
package wiki.depasquale.datahunter.rest;

import rx.Observable;

public interface RestBase {
    Observable<?> get();
}
