package util;

import constants.SocialNetworks;

import java.util.UUID;

public class AccountIdGenerator {

    /**
     * The same user on the same network always gets the same id, so a level-2 account can be
     * found again from the user's social network id.
     */
    public static String createIdBasedOnSocialNetwork(String socialNetworkUserId, SocialNetworks socialNetwork) {
        return socialNetwork.name() + "-" + socialNetworkUserId;
    }

    /**
     * A new random id on every call, starting with the network's name.
     */
    public static String createRandomIdWithSocialNetworkPrefix(SocialNetworks socialNetwork) {
        return socialNetwork.name() + "-" + UUID.randomUUID().toString();
    }

}
