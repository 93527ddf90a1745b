/*
 * Bean of one key record: a create id and a use id as byte arrays, the owner and a limit.
 */
package com.unicom.quantum.pojo;

public class KeyInfo {

    private Integer id;
    /**
     * The setters keep the array passed in and the getters return that same array, so any change
     * to it shows in the record.
     */
    private byte[] keyCreateId;
    private byte[] keyUseId;
    private String owner;
    /**
     * A primitive int, so it is 0 when never set.
     */
    private int limit;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public byte[] getKeyCreateId() {
        return keyCreateId;
    }

    public void setKeyCreateId(byte[] keyCreateId) {
        this.keyCreateId = keyCreateId;
    }

    public byte[] getKeyUseId() {
        return keyUseId;
    }

    public void setKeyUseId(byte[] keyUseId) {
        this.keyUseId = keyUseId;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
