/*
 * The item names the lottery prints, indexed by item id (LotteryScreen.itemIds).
 */
package unnamed;

public final class ItemNames {

    public static final String[] names = { null, "金币卡", null, "牺牲卡", "四叶草", "铃铛", "萝卜" };
}
