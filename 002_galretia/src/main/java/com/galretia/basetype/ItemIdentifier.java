package com.galretia.basetype;

/**
 * Key of an item handled by the jobs and the UI: a wallet (or a media library, a CD rip...),
 * a flow of it (or a media of the library), or a history item of a flow.
 * <br>A history item id of -1 means "no history item".
 */
public final class ItemIdentifier implements Comparable<ItemIdentifier> {

    private static final int NOHISTORYITEM = -1;

    private final String walletId;
    private final String flowId;
    private final int flowHistoryItemId;

    /**
     * Identifier of a wallet.
     */
    public ItemIdentifier(String walletId) {
        this(walletId, null, NOHISTORYITEM);
    }

    /**
     * Identifier of a flow of a wallet.
     */
    public ItemIdentifier(String walletId, String flowId) {
        this(walletId, flowId, NOHISTORYITEM);
    }

    /**
     * Identifier of a flow of the given wallet.
     */
    public ItemIdentifier(ItemIdentifier wallet, String flowId) {
        this(wallet.getWalletId(), flowId, NOHISTORYITEM);
    }

    /**
     * Identifier of a history item of a flow.
     */
    public ItemIdentifier(String walletId, String flowId, int flowHistoryItemId) {
        this.walletId = walletId;
        this.flowId = flowId;
        this.flowHistoryItemId = flowId == null ? NOHISTORYITEM : flowHistoryItemId;
    }

    public String getWalletId() {
        return walletId;
    }

    public String getFlowId() {
        return flowId;
    }

    public int getFlowHistoryItemId() {
        return flowHistoryItemId;
    }

    public boolean isWallet() {
        return flowId == null;
    }

    public boolean isFlow() {
        return flowId != null && flowHistoryItemId == NOHISTORYITEM;
    }

    public boolean isHistoryItem() {
        return flowId != null && flowHistoryItemId != NOHISTORYITEM;
    }

    /**
     * @return the identifier one level up (history item -> flow -> wallet), null for a wallet
     */
    public ItemIdentifier getParent() {
        if (isHistoryItem()) {
            return new ItemIdentifier(walletId, flowId);
        }
        if (isFlow()) {
            return new ItemIdentifier(walletId);
        }
        return null;
    }

    /**
     * @param other an identifier
     * @return true if other is this item or an item below it (a flow of this wallet,
     *         a history item of this flow...)
     */
    public boolean isParentOf(ItemIdentifier other) {
        if (other == null || !same(walletId, other.walletId)) {
            return false;
        }
        if (isWallet()) {
            return true;
        }
        if (!same(flowId, other.flowId)) {
            return false;
        }
        if (isFlow()) {
            return true;
        }
        return flowHistoryItemId == other.flowHistoryItemId;
    }

    public int compareTo(ItemIdentifier other) {
        int res = compare(walletId, other.walletId);
        if (res == 0) {
            res = compare(flowId, other.flowId);
        }
        if (res == 0) {
            res = flowHistoryItemId < other.flowHistoryItemId ? -1
                : (flowHistoryItemId == other.flowHistoryItemId ? 0 : 1);
        }
        return res;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ItemIdentifier)) {
            return false;
        }
        ItemIdentifier other = (ItemIdentifier) obj;
        return same(walletId, other.walletId) && same(flowId, other.flowId)
            && flowHistoryItemId == other.flowHistoryItemId;
    }

    @Override
    public int hashCode() {
        int hash = walletId == null ? 0 : walletId.hashCode();
        hash = hash * 31 + (flowId == null ? 0 : flowId.hashCode());
        return hash * 31 + flowHistoryItemId;
    }

    @Override
    public String toString() {
        String res = String.valueOf(walletId);
        if (flowId != null) {
            res += "/" + flowId;
            if (flowHistoryItemId != NOHISTORYITEM) {
                res += "/" + flowHistoryItemId;
            }
        }
        return res;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /* null sorts first */
    private static int compare(String a, String b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        if (b == null) {
            return 1;
        }
        return a.compareTo(b);
    }
}
