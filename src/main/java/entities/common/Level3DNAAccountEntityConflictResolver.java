/*
 * Chooses one Level3DNAAccountEntity from a set of Riak siblings. Several siblings go to
 * DNAAccountConflictResolver, a single sibling is returned as is, and an empty collection gives
 * null.
 */
package entities.common;

import com.basho.riak.client.cap.ConflictResolver;
import com.google.common.collect.Lists;

import java.util.Collection;

import util.DNAAccountConflictResolver;

public class Level3DNAAccountEntityConflictResolver implements ConflictResolver<Level3DNAAccountEntity> {

    @Override
    public Level3DNAAccountEntity resolve(Collection<Level3DNAAccountEntity> siblings) {
        if (siblings.size() > 1) {
            // The siblings are copied into a new list before being handed to the shared resolver.
            return DNAAccountConflictResolver.resolve(Lists.newArrayList(siblings));
        } else if (siblings.size() == 1) {
            return siblings.iterator().next();
        } else {
            return null;
        }
    }

}
