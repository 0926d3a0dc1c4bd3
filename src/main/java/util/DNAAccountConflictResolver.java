package util;

import com.basho.riak.client.RiakLink;

import constants.Tags;

import entities.common.Level2AccountEntity;
import entities.common.Level3DNAAccountEntity;
import entities.common.Level3DNAAccountEntity.ContextBundle;
import entities.common.Level3DNAAccountEntity.FriendBundle;
import entities.common.Level3DNAAccountEntity.Transaction;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import riak.Riak;

/**
 * Merges the siblings that crossing writes of one DNA account leave under its key.
 */
public class DNAAccountConflictResolver {

    /**
     * The account's own fields come from the first sibling. Transactions are joined per network;
     * one read from two siblings has the same timestamp and counts once. A network whose newest
     * transaction is a REMOVE loses its bundles and its level-2 link; every other network keeps
     * its newest context and friend bundle. Links are joined.
     */
    public static Level3DNAAccountEntity resolve(List<Level3DNAAccountEntity> siblings) {
        Map<String, TreeSet<Transaction>> transactionSetForEachNetwork = new HashMap<>();
        Map<String, ContextBundle> contextBundleForEachNetworkMap = new HashMap<>();
        Map<String, FriendBundle> friendsBundleForEachNetworkMap = new HashMap<>();
        Collection<RiakLink> riakLinks = new HashSet<>();

        for (Level3DNAAccountEntity eachSibling : siblings) {
            for (Map.Entry<String, TreeSet<Transaction>> eachNetwork : eachSibling.getTransactionSetForEachNetwork().entrySet()) {
                if (!transactionSetForEachNetwork.containsKey(eachNetwork.getKey())) {
                    transactionSetForEachNetwork.put(eachNetwork.getKey(), new TreeSet<Transaction>());
                }
                transactionSetForEachNetwork.get(eachNetwork.getKey()).addAll(eachNetwork.getValue());
            }
            keepNewest(contextBundleForEachNetworkMap, eachSibling.getContextBundleForEachNetworkMap());
            keepNewest(friendsBundleForEachNetworkMap, eachSibling.getFriendsBundleForEachNetworkMap());
            riakLinks.addAll(eachSibling.getRiakLinks());
        }

        for (Map.Entry<String, TreeSet<Transaction>> eachNetwork : transactionSetForEachNetwork.entrySet()) {
            if (!eachNetwork.getValue().isEmpty() && Transaction.ACTION_REMOVE.equals(eachNetwork.getValue().last().getAction())) {
                contextBundleForEachNetworkMap.remove(eachNetwork.getKey());
                friendsBundleForEachNetworkMap.remove(eachNetwork.getKey());
                riakLinks.remove(new RiakLink(Riak.getFinalBucketName(Level2AccountEntity.class), eachNetwork.getValue().last().getLevel2accountId(), Tags.LEVEL_2_ACCOUNTS.name()));
            }
        }

        Level3DNAAccountEntity first = siblings.get(0);
        return new Level3DNAAccountEntity(first.getLevel3DNAAccountId(), first.getSocialNetworkName(), first.getName(), first.getGender(), first.getLocale(), first.getEmail(), first.getPictureUrl(), first.getActive(), transactionSetForEachNetwork, contextBundleForEachNetworkMap, friendsBundleForEachNetworkMap, riakLinks);
    }

    // Bundles sort newest first, so the one that compares lower is the newer.
    private static <B extends Comparable<B>> void keepNewest(Map<String, B> newest, Map<String, B> bundles) {
        for (Map.Entry<String, B> eachNetwork : bundles.entrySet()) {
            B current = newest.get(eachNetwork.getKey());
            if (current == null || eachNetwork.getValue().compareTo(current) < 0) {
                newest.put(eachNetwork.getKey(), eachNetwork.getValue());
            }
        }
    }

}
