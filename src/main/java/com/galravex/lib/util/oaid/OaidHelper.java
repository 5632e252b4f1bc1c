/*
 * Starts the identifier SDK through MdidSdkHelper.InitSdk, registering this object as its
 * IIdentifierListener, and forwards the SDK's OnSupport result to the AppIdsUpdater passed to the
 * constructor. getDeviceIds also sets OAIDConstants.isSupportOaid to false when the init call
 * returns any of five listed codes.
 */
package com.galravex.lib.util.oaid;

import android.content.Context;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

public class OaidHelper implements IIdentifierListener {
    public interface AppIdsUpdater {
        void OnIdsAvalid(boolean supported, IdSupplier idSupplier);
    }

    /**
     * May be null; OnSupport checks before forwarding.
     */
    private AppIdsUpdater _listener;

    public OaidHelper(AppIdsUpdater listener) {
        _listener = listener;
    }

    public void getDeviceIds(Context cxt) {
        //初始化 oaid sdk 获取错误码
        int errCode = CallFromReflect(cxt);
        // Each of these five codes only clears the flag; any other code leaves the previous value
        // of isSupportOaid in place.
        if (errCode == 1008612) {
            OAIDConstants.isSupportOaid = false;
        } else if (errCode == 1008613) {
            OAIDConstants.isSupportOaid = false;
        } else if (errCode == 1008611) {
            OAIDConstants.isSupportOaid = false;
        } else if (errCode == 1008614) {
            OAIDConstants.isSupportOaid = false;
        } else if (errCode == 1008615) {
            OAIDConstants.isSupportOaid = false;
        }
    }

    /**
     * 调用oaid sdk，传入布尔值，以同步方式返回错误码
     */
    private int CallFromReflect(Context context) {
        try {
            return MdidSdkHelper.InitSdk(context, true, this);
        } catch (Exception e) {
            e.printStackTrace();
            // An exception from InitSdk maps to one of the five codes, so getDeviceIds also marks
            // OAID unsupported in that case.
            return 1008615;
        }
    }

    /**
     * Called by the SDK; passes the support flag and supplier through unchanged, on whatever
     * thread the SDK uses.
     */
    @Override
    public void OnSupport(boolean isSupport, IdSupplier _supplier) {
        if (_listener != null) {
            _listener.OnIdsAvalid(isSupport, _supplier);
        }
    }
}
