package entities.interfaces;

import entities.common.ContextVO;

import java.util.Set;

/**
 * What the caller knows of the logged-in user on one network: the user, their friends there and
 * their contexts. The library's caller implements it.
 */
public interface UserState {

    UserProfile getMe();

    Set<? extends UserProfile> getFriends();

    Set<ContextVO> getContexts();

}
