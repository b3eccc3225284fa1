// Stand-in of the host platform's class kd.bos.form.cardentry.CardEntry: an entry shown as cards;
// rows are clicked like an entry grid's, and a card's child controls can be shown or hidden.
package kd.bos.form.cardentry;

import java.util.Arrays;

import kd.bos.form.control.EntryGrid;
import kd.bos.standin.Journal;

public class CardEntry extends EntryGrid {
    public void setChildVisible(boolean visible, int row, String... keys) {
        Journal.add("card " + getKey() + "[" + row + "] " + Arrays.toString(keys) + " visible=" + visible);
    }
}
