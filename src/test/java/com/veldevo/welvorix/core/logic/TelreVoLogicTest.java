/*
 * Checks that TelreVoLogic.getFlags is 0 with nothing chosen, and puts each chosen weekday field
 * into its own bit.
 */
package com.veldevo.welvorix.core.logic;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J94: the delayed-receive schedule sends its weekday choices to the server as one bit mask. */
public class TelreVoLogicTest {

    @Test
    public void weekdayChoicesPackIntoFlagBitsInFieldOrder() {
        TelreVoLogic logic = new TelreVoLogic();
        assertEquals(0, logic.getFlags());
        logic.hasStart = true;
        logic.hasNone = true;
        logic.flagSeven = true;
        // hasStart, hasNone and flagSeven give bits 1, 4 and 64, which makes 69.
        assertEquals(1 | 4 | 64, logic.getFlags());
    }
}
