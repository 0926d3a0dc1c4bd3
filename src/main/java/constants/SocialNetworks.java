package constants;

/**
 * The networks a level-2 account can belong to. SocialDNA is the DNA account's own network.
 * Stored records name a network by its constant name.
 */
public enum SocialNetworks {
    Facebook,
    Twitter,
    SocialDNA
}
