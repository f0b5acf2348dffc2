/*
 * Runs a bound service whose binder decodes Cmd payloads, routes each to a per-session
 * IpcProxyServer wrapping a plugin from newPosPlugin, and returns the serialized result. An init
 * call first stores default service info in PosApiFactory, builds a new plugin and replaces any
 * entry sharing its session id or channel id. Every call is then served by the entry found for the
 * caller's session id.
 */
package com.jalrarix.plugin.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.jalrarix.pay.UnionPay.PosConfig;
import com.jalrarix.plugin.APosPlugin;
import com.jalrarix.plugin.IPosApi;
import com.jalrarix.plugin.IpcProxyServer;
import com.jalrarix.poscore.Cmd;
import com.jalrarix.poscore.util.VM;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class APosPluginService extends Service {
    private final String TAG = this.getClass().getSimpleName();

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind================");
        return new MyBinder(intent);
    }

    private class Item {
        final IpcProxyServer serv;
        final String channelID;
        final int sid;

        public Item(String cid, int sid, APosPlugin plugin) {
            if (cid == null) cid = "";
            this.sid = sid;
            this.channelID = cid;
            this.serv = new IpcProxyServer(plugin, APosPlugin.class);
        }

        /**
         * Matches when either key agrees, so a new init for session 3 on channel "A" displaces an
         * entry for session 3 on channel "B" and also one for session 5 on channel "A".
         */
        public boolean isSame(String cid, int sid) {
            if (cid == null) cid = "";
            if (this.sid == sid || this.channelID.equals(cid)) return true;
            return false;
        }
    }

    private final ArrayList<Item> list = new ArrayList<Item>();
    private volatile IPosApi pos;

    class MyBinder extends Binder {
        MyBinder(Intent intent) {
        }

        private void checkPermission(String per) throws RemoteException {
            if (!VM.checkPermission(APosPluginService.this, per)) {
                throw new RemoteException("Permission check err:" + per);
            }
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            checkPermission("com.jalrarix.cashiercoreapp.plugin");
            // The request must be laid out as FLAG, session id, task id, payload length and
            // payload bytes; the reply below repeats the same layout.
            int flag = data.readInt();
            if (flag != Cmd.FLAG) {
                throw new RemoteException("flag error");
            }
            int sid = data.readInt();
            int tid = data.readInt();
            System.out.println(getClass() + ".onTransact sid=" + sid + " tid=" + tid);
            int len = data.readInt();
            // Caps the buffer size before allocating it, so a length of 30001 or a negative one is
            // refused.
            if (len < 0 || len > 30000) {
                throw new RemoteException("len error:" + len);
            }
            byte[] buf = new byte[len];
            byte[] sbuf = null;
            try {
                data.readByteArray(buf);
                Cmd cmd = new Cmd(buf);
                // The payload is expected to hold the method name at params[0] and the argument
                // array at params[1], the shape IpcProxy builds.
                String name = (String) cmd.params[0];
                if ("init".equals(name)) {
                    Object[] ps = (Object[]) cmd.params[1];
                    HashMap<String, String> pmap = (HashMap<String, String>) ps[0];
                    PosApiFactory.setDefaultServiceInfo(pmap.get(PosConfig.Name_EX + "1100"), pmap.get(PosConfig.Name_EX + "1101"));
                    APosPlugin plugin = newPosPlugin();
                    synchronized (list) {
                        String cid = pmap.get(PosConfig.Name_EX + "2506");

                        // Walks backwards so removals do not skip entries; the new entry then goes
                        // to the front, where the lookup below meets it first.
                        for (int i = list.size(); --i >= 0; ) {
                            Item it = list.get(i);
                            if (it.isSame(cid, sid)) {
                                list.remove(i);
                            }
                        }
                        Item it = new Item(cid, sid, plugin);
                        list.add(0, it);
                    }
                }
                Item it = null;
                synchronized (list) {
                    // Takes the first entry whose session id equals sid or whose channel id equals
                    // the fixed text passed here.
                    for (Item i : list) {
                        if (i.isSame("xxxxxxx", sid)) {
                            it = i;
                            break;
                        }
                    }
                }
                if (it == null)
                    throw new RemoteException("plugin not found");
                sbuf = it.serv.doCmd(cmd).toByteArray();
            } catch (Exception e) {
                e.printStackTrace();
                throw new RemoteException(e.getMessage());
            }
            reply.writeInt(Cmd.FLAG);
            reply.writeInt(sid);
            reply.writeInt(tid);
            reply.writeInt(sbuf.length);
            reply.writeByteArray(sbuf);
            return true;
        }

    }

    public abstract APosPlugin newPosPlugin();

    /**
     * Created once on first use; it takes whatever default service info an earlier init stored in
     * PosApiFactory, or the factory's default client if none was stored.
     */
    public synchronized IPosApi getPosApi() {
        if (pos == null) {
            pos = PosApiFactory.newInstance(this);
        }
        return pos;
    }
}
