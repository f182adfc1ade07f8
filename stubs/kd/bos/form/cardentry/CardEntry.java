// Stand-in for the host platform: an entry shown as cards; selecting a card is a row click.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {

    /** Selects the card as a person's click would: the row click listeners run. */
    public void selectCard(int row) {
        selectRows(row);
        fireRowClick();
    }

    /** Clears the selection of cards. */
    public void clearEntryState() {
        selectRows(new int[0]);
    }
}
