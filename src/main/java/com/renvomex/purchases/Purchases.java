/*
 * Binds to the Play Store's in-app billing service and keeps the bound interface in a static field
 * that the other methods share. Initialize must run first, and the binding is asynchronous, so
 * service stays null until OnConnect runs and becomes null again after a disconnect. Restore and
 * validateProducts make version 3 "inapp" queries and send the returned JSON lists to the Unity
 * object "events". Purchase starts the buy flow, whose result comes back to the activity under
 * request code Application.Request.Purchase.
 */
package com.renvomex.purchases;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;

import com.android.vending.billing.IInAppBillingService;
import com.renvomex.Application;
import com.renvomex.internal.Internal;
import com.unity3d.player.UnityPlayer;

public class Purchases {

    /**
     * bindService returns before the connection exists, so calling Restore, validateProducts or
     * Purchase right after Initialize still meets a null service.
     */
    public static void Initialize() {
        /* 服务连接 */
        connection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                OnDisconnect();
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                OnConnect(service);
            }
        };
        /* 意图 */
        Intent intent = new Intent("com.android.vending.billing.IInAppBillingService.BIND");
        // Setting the package limits the bind intent to the Play Store app's service.
        intent.setPackage("com.android.vending");
        /* 应用上下文 */
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    static public void Restore() {
        // The owned "inapp" purchases (API version 3, no continuation token) go to Unity as the
        // list of their purchase data JSON strings.
        try {
            /* 已购商品 */
            Bundle bundle = service.getPurchases(3, Internal.getPackageName(), "inapp", null);
            // String.valueOf sends the list's toString form, such as "[{...}, {...}]", and a
            // missing list key is sent as the text "null".
            UnityPlayer.UnitySendMessage("events", "OnRestore", String.valueOf(bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST")));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    static public void validateProducts(String[] id){
        // The named products' details go to Unity as the list of their JSON strings.
        Bundle query = new Bundle();
        // The ids are copied into an ArrayList because putStringArrayList takes an ArrayList, not
        // the fixed-size list from Arrays.asList.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(Arrays.asList(id)));
        try {
            /* 商品详情 */
            Bundle bundle = service.getSkuDetails(3, Internal.getPackageName(), "inapp", query);
            UnityPlayer.UnitySendMessage("events", "OnProducts", String.valueOf(bundle.getStringArrayList("DETAILS_LIST")));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    static public void Purchase(final String token) {
        // The buy flow runs later on the activity's UI thread, so Purchase returns before any buy
        // intent is requested.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The token argument is sent as the product id, with an empty developer payload,
                // and the "BUY_INTENT" entry holds the PendingIntent to launch.
                try {
                    /* 获取购买意图 */
                    Bundle bundle = service.getBuyIntent(3, Internal.getPackageName(), token, "inapp", "");
                    /* 获取关联的PendingIntent */
                    PendingIntent intent = bundle.getParcelable("BUY_INTENT");
                    // The flow's outcome arrives at the activity's onActivityResult with request
                    // code 2, and the empty Intent adds no extras.
                    try {
                        /* 启动购买流程 */
                        UnityPlayer.currentActivity.startIntentSenderForResult(intent.getIntentSender(), Application.Request.Purchase //请求
                                , new Intent() //空意图
                                , 0 //无标志
                                , 0 //无标志
                                , 0); //无标志
                    } catch (IntentSender.SendIntentException e1) {
                        e1.printStackTrace();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** 关闭 */
    static public void OnDisconnect() {
        // After this, calls that use service fail until a new connection arrives.
        service = null;
    }

    /** 连接 */
    static public void OnConnect(IBinder binder) {
        // asInterface turns the raw binder into the proxy that every query and buy call goes
        // through.
        service = IInAppBillingService.Stub.asInterface(binder);
    }

    /** 服务连接 */
    static public ServiceConnection connection;

    /** 服务 */
    static public IInAppBillingService service;

}
