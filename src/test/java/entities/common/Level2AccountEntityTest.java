/*
 * Tests the level-2 login against Riak. Create stores it unlinked, under the network's name.
 * Attach and both forms of detach change only the stored level-3 id. Equality is by id alone,
 * while deepEquals compares every field, including access token, expiry and the level-3 link.
 */
package entities.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import constants.SocialNetworks;

import entities.interfaces.Level2Account;

import org.junit.Test;

import testsupport.RiakTestCase;

public class Level2AccountEntityTest extends RiakTestCase {

    @Test
    public void createStoresAnUnlinkedLoginAndAMissingKeyReadsAsNull() throws Exception {
        Level2Account created = await(Level2AccountEntity.create(unique("user"), "state", SocialNetworks.Twitter, "access", 42L, TOKEN));

        assertEquals(SocialNetworks.Twitter.name(), created.getSocialNetworkName());
        assertNull(created.getLevel3DNAAccountId());
        assertTrue(created.deepEquals(await(Level2AccountEntity.fetch(created.getLevel2AcountId(), TOKEN))));
        // A key that was never stored reads as null rather than failing.
        assertNull(Level2AccountEntity.fetchSync(unique("Twitter"), TOKEN));
    }

    @Test
    public void attachAndBothDetachesStoreTheLevel3Id() throws Exception {
        Level2Account account = await(Level2AccountEntity.create(unique("user"), "state", SocialNetworks.Facebook, "access", 42L, TOKEN));

        await(account.attachLevel3DNAAccount("dna-1", TOKEN));
        Level2Account linked = Level2AccountEntity.fetchSync(account.getLevel2AcountId(), TOKEN);
        // The copy constructor with a level-3 id builds exactly the record expected after attach.
        assertTrue(new Level2AccountEntity(account, "dna-1").deepEquals(linked));

        // Detaching from the fetched, linked copy brings the stored record back to exactly what
        // create stored.
        await(linked.detachFromLevel3DNAAccount(TOKEN));
        assertTrue(account.deepEquals(Level2AccountEntity.fetchSync(account.getLevel2AcountId(), TOKEN)));

        // A second attach and detach cycle checks the blocking form;
        // detachFromLevel3DNAAccountSync is declared on the entity class, hence the cast.
        await(account.attachLevel3DNAAccount("dna-2", TOKEN));
        ((Level2AccountEntity) Level2AccountEntity.fetchSync(account.getLevel2AcountId(), TOKEN)).detachFromLevel3DNAAccountSync(TOKEN);
        assertNull(Level2AccountEntity.fetchSync(account.getLevel2AcountId(), TOKEN).getLevel3DNAAccountId());
    }

    @Test
    public void identityIsTheIdAloneWhileDeepEqualsComparesEveryField() {
        Level2AccountEntity account = new Level2AccountEntity("Facebook-1", "1", "state", "Facebook", "access", 42L);
        // Differs from account only in access token and expiry, so the two are equal but not
        // deep-equal.
        Level2AccountEntity refreshed = new Level2AccountEntity("Facebook-1", "1", "state", "Facebook", "new access", 43L);

        assertEquals(account, refreshed);
        assertEquals(account.hashCode(), refreshed.hashCode());
        assertFalse(account.deepEquals(refreshed));
        assertFalse(account.deepEquals(new Level2AccountEntity(account, "dna-1")));
        // A null level-3 id in the copy constructor is the same as never linked.
        assertTrue(account.deepEquals(new Level2AccountEntity(account, null)));
    }

}
