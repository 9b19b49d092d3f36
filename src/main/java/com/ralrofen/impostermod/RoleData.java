package com.ralrofen.impostermod;

/**
 * A configured role. Gson stores it in imposter-mod.json as a value of the roles map, so its
 * state is these four fields under these names.
 */
public class RoleData {
    private String id;
    private String displayName;
    private int amount;
    private String description;

    public RoleData(String id, String displayName, int amount, String description) {
        this.id = id;
        this.displayName = displayName;
        this.amount = amount;
        this.description = description;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public int amount() {
        return amount;
    }

    public String description() {
        return description;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void rename(String displayName) {
        this.displayName = displayName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Crewmate has amount -1 and takes everyone left after the fixed-amount roles; every other
     * role keeps an amount of 0 or more.
     */
    public boolean fillsRemainingPlayers() {
        return amount < 0;
    }
}
