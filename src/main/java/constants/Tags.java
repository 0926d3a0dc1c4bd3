package constants;

/**
 * Tags of the links a DNA account keeps to its level-1 and level-2 accounts.
 */
public enum Tags {
    LEVEL_1_ACCOUNTS,
    LEVEL_2_ACCOUNTS
}
