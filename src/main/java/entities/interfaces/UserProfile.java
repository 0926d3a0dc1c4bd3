package entities.interfaces;

/**
 * A person as one social network shows them. getId is the user's id on that network.
 */
public interface UserProfile {

    String getId();

    String getSocialNetworkName();

    String getName();

    String getGender();

    String getLocale();

    String getEmail();

    String getPictureUrl();

}
