/*
 * Callback that is handed a Class object, not an instance, through onDataChanged.
 */
package wiki.depasquale.datahunter.util;

public interface OnDataChangedListener {
    void onDataChanged(Class<?> data);
}
