/*
 * Gives every app-like target a single-cell view that shows its icon, name, brief text and action
 * button. Subclasses pass their type and JSON to the constructor and decide what the action does.
 */
package cn.m4399.ad.advert.action;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.m4399.ad.R;
import cn.m4399.ad.advert.AdAction;

import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONObject;

/**
 * A target shown as one cell: icon, name, short description and the action button. Its JSON
 * (targetInfo, appInfo or minigameInfo) gives "name", "icon" and "brief".
 */
public abstract class TargetCell extends AdAction {
    protected final String mName;
    protected final String mIconUrl;
    private final int mShake;

    /**
     * Missing keys give empty strings, which setConditionText handles when the cell is drawn.
     */
    TargetCell(int type, JSONObject info, int shake) {
        super(type);
        mName = info.optString("name");
        mIconUrl = info.optString("icon");
        mShortDesc = info.optString("brief");
        mShake = shake;
    }

    @Override
    public void inflate(ViewGroup parent) {
        View cell = createLayout(parent, R.layout.m4399ad_cell_target_action);
        NetworkImageView icon = (NetworkImageView) cell.findViewById(R.id.m4399ad_id_iv_target_icon);
        // The icon is loaded from its url with the corner radius from the target icon dimension.
        applyImageUrl(icon, mIconUrl, R.dimen.m4399ad_target_icon_radius);
        setConditionText((TextView) cell.findViewById(R.id.m4399ad_id_tv_target_name), mName);
        setConditionText((TextView) cell.findViewById(R.id.m4399ad_id_tv_target_desc), getShortDesc());
        ((Button) cell.findViewById(R.id.m4399ad_id_btn_ad_action)).setText(getActionText());
        // The shake level from the material animates only the icon.
        new ShakeAnimator(mShake).startShake(icon);
    }
}
