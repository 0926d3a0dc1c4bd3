/*
 * Round-trips FormulaArgumentsEntity through Riak, with both the blocking and the future-based
 * store and fetch, and compares the results by toString. Fetch takes no id, so the second store
 * overwrites the first under the one key, and the test passes only if the changed values come
 * back.
 */
package entities.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import testsupport.RiakTestCase;

public class FormulaArgumentsEntityTest extends RiakTestCase {

    @Test
    public void theStatisticsAreStoredAndReadBackUnderTheirOneKey() throws Exception {
        FormulaArgumentsEntity defaults = FormulaArgumentsEntity.defaultValue();
        FormulaArgumentsEntity.storeSync(defaults, TOKEN);
        assertEquals(defaults.toString(), FormulaArgumentsEntity.fetchSync(TOKEN).toString());

        FormulaArgumentsEntity changed = new FormulaArgumentsEntity(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12);
        await(FormulaArgumentsEntity.store(changed, TOKEN));
        assertEquals(changed.toString(), await(FormulaArgumentsEntity.fetch(TOKEN)).toString());
    }

}
