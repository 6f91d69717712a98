/*
 * Pairs an AnimationData resource with a new AnimationPlayer built on it, so each slot has its own
 * player.
 */
package unnamed;

public class SpriteSlot
{
    /** 精灵播放器实例 */
    public AnimationPlayer sprite;
    /** 动画数据资源 */
    public AnimationData resource;

    /**
     * 构造函数
     * @param resource 动画数据资源
     */
    public SpriteSlot(AnimationData resource)
    {
        this.resource = resource;
        this.sprite = new AnimationPlayer(resource);
    }
}
