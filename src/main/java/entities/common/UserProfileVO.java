/*
 * Holds one person's profile on one network, and it cannot change after construction. Jackson
 * builds it through the annotated constructor and writes it from the annotated fields, so the
 * stored JSON carries exactly these seven properties. Equality and hashing use id alone, so two
 * profiles with the same id count as one entry in a set even when their other fields differ.
 */
package entities.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import entities.interfaces.UserProfile;

/**
 * A friend as kept in a FriendBundle. Identity is id alone, the user's id on their network.
 */
public class UserProfileVO implements UserProfile {
    @JsonProperty
    private final String id;
    @JsonProperty
    private final String socialNetworkName;
    @JsonProperty
    private final String name;
    @JsonProperty
    private final String gender;
    @JsonProperty
    private final String locale;
    @JsonProperty
    private final String email;
    @JsonProperty
    private final String pictureUrl;

    /**
     * Jackson matches JSON properties to parameters by these explicit names, while the fields are
     * written under their own names, so renaming a field without changing this name breaks
     * reading.
     */
    @JsonCreator
    public UserProfileVO(@JsonProperty("id") String id,
                         @JsonProperty("socialNetworkName") String socialNetworkName,
                         @JsonProperty("name") String name,
                         @JsonProperty("gender") String gender,
                         @JsonProperty("locale") String locale,
                         @JsonProperty("email") String email,
                         @JsonProperty("pictureUrl") String pictureUrl) {
        this.id = id;
        this.socialNetworkName = socialNetworkName;
        this.name = name;
        this.gender = gender;
        this.locale = locale;
        this.email = email;
        this.pictureUrl = pictureUrl;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getSocialNetworkName() {
        return socialNetworkName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getGender() {
        return gender;
    }

    @Override
    public String getLocale() {
        return locale;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getPictureUrl() {
        return pictureUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a
        // UserProfileVO.
        if (o == null || getClass() != o.getClass()) return false;

        UserProfileVO that = (UserProfileVO) o;

        // Requires a non-null id; a null id throws NullPointerException here and in hashCode.
        if (!id.equals(that.id)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Built from the same single field as equals, so equal profiles always share a hash
        // bucket.
        return id.hashCode();
    }

}
