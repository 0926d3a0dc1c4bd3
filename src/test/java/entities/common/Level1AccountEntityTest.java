/*
 * Tests the level-1 account against Riak. Create keys it by the token's account id, and an unknown
 * key fetches as null. Attach and detach write the level-3 id to the stored record only. Equality
 * is by id, while deepEquals also compares the linked level-3 id.
 */
package entities.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dna.play.util.identity.Token;

import org.junit.Test;

import testsupport.RiakTestCase;

public class Level1AccountEntityTest extends RiakTestCase {

    @Test
    public void createStoresTheAccountUnderTheTokensIdAndAMissingKeyReadsAsNull() throws Exception {
        Token token = new Token(unique("BA"));
        Level1AccountEntity created = await(Level1AccountEntity.create(token));

        assertEquals(token.getAccountId(), created.getLevel1AccountId());
        assertTrue(created.deepEquals(await(Level1AccountEntity.fetch(token.getAccountId(), token))));
        assertTrue(created.deepEquals(Level1AccountEntity.fetchSync(token.getAccountId(), token)));
        // A fresh unique id was never stored, so this fetch hits a missing key.
        assertNull(Level1AccountEntity.fetchSync(unique("BA"), token));
    }

    @Test
    public void attachAndDetachStoreTheLevel3IdAndLeaveThisInstanceUnchanged() throws Exception {
        Token token = new Token(unique("BA"));
        Level1AccountEntity account = await(Level1AccountEntity.create(token));

        await(account.attachLevel3DNAAccount("dna-1", token));
        assertEquals("dna-1", Level1AccountEntity.fetchSync(account.getLevel1AccountId(), token).getLevel3DNAAccountId());
        // The in-memory account still has no level-3 id after attach; only the stored copy
        // changed, so callers must fetch again to see the link.
        assertNull(account.getLevel3DNAAccountId());

        // Detach is called on the old, unlinked instance and still clears the stored id.
        await(account.detachFromLevel3DNAAccount(token));
        assertNull(Level1AccountEntity.fetchSync(account.getLevel1AccountId(), token).getLevel3DNAAccountId());
    }

    @Test
    public void identityIsTheIdAloneWhileDeepEqualsComparesTheLink() {
        Level1AccountEntity unlinked = new Level1AccountEntity("BA-1");
        // This copy constructor adds a level-3 id, and the copy still compares equal to the
        // original and shares its hash despite the different link.
        Level1AccountEntity linked = new Level1AccountEntity(unlinked, "dna-1");

        assertEquals(unlinked, linked);
        assertEquals(unlinked.hashCode(), linked.hashCode());
        assertFalse(unlinked.deepEquals(linked));
        assertFalse(linked.deepEquals(unlinked));
        assertTrue(linked.deepEquals(new Level1AccountEntity(unlinked, "dna-1")));
        assertFalse(linked.deepEquals(new Level1AccountEntity("BA-2")));
    }

}
