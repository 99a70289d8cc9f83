package com.htc.elearning;

//Interface to Remove Symbol or TextField from list in EditActivity
public interface RemoveListener {
    /**
     * The which value selects the entry to drop from the list.
     */
    public void onRemove(int which);
}
