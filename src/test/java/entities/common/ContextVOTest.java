/*
 * Checks that ContextVO equality, and so set membership, depends on the name alone, while
 * deepEquals also compares the other two constructor arguments: "MAIN" with "novice", 1 equals
 * "MAIN" with "expert", 90 but is not deep-equal to it.
 */
package entities.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Sets;

import org.junit.Test;

public class ContextVOTest {

    @Test
    public void identityIsTheNameAloneWhileDeepEqualsComparesEveryField() {
        ContextVO main = new ContextVO("MAIN", "novice", 1);
        ContextVO promoted = new ContextVO("MAIN", "expert", 90);

        assertEquals(main, promoted);
        assertEquals(1, Sets.newHashSet(main, promoted).size());
        assertFalse(main.deepEquals(promoted));
        assertTrue(main.deepEquals(main));
        assertFalse(main.equals(new ContextVO("OTHER", "novice", 1)));
    }

}
