/**
 * 联系人记录项
 */
public final class RecordItem
{
    /**
     * 构造方法
     */
    public RecordItem( String key )
    {
        // 将用户名解析为数字ID
        try
        {
            // Keys that parse as a decimal long become the id, and the key string is kept as the
            // display text in both cases.
            id = Long.parseLong( key );
        }
        catch( NumberFormatException ex )
        {
            // Any key that is not a valid long falls back to id 0.
            id = 0;
        }
        text = key;
    }

    /**
     * 构造方法
     * @param id long
     */
    public RecordItem( long id )
    {
        this.id = id;
        this.text = "" + id;
    }

    /**
     * 用户ID
     */
    public long id = 0;
    public short iconId = 0;
    public short status = 0;
    /** 显示的用户名 */
    public String text = null;
}
