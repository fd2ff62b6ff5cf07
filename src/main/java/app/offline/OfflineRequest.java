/*
 * Holds one offline download request: a type byte, a priority, Wi-Fi and cell lists, headers and a
 * raw body. toString prints every field except priority.
 */
package app.offline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * 离线下载请求
 */
public final class OfflineRequest {
    public byte type;
    public int priority;
    public List wifiList;
    public ArrayList cellList;
    public HashMap headers;
    public byte[] body;

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("OfflineRequest{");
        sb.append("mType=").append((int) this.type);
        sb.append(", mWifiList=").append(this.wifiList);
        sb.append(", mCellList=").append(this.cellList);
        sb.append(", mHeaders=").append(this.headers);
        // Arrays.toString prints the byte values one by one, or "null" when there is no body.
        sb.append(", mBody=").append(Arrays.toString(this.body));
        sb.append('}');
        return sb.toString();
    }
}
