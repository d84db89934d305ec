/*
 * Wi-Fi Direct broadcasts land in onReceive and update three pieces of state that P2PService reads
 * through the getters: the peer list, the discovering flag and the group owner address.
 * startDiscovery and startConnect only start framework requests. Their empty onSuccess callbacks
 * mean nothing more than "request accepted", and the real results come back later as broadcasts.
 * connectionInProgress makes each startConnect produce a single outcome message, because whichever
 * path reports first clears it. The state changes only while this receiver is registered for the
 * three actions handled in onReceive.
 */
package com.calravio.ppvp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Wi-Fi Direct side of P2PService: discovers peers into {@link #peers}, connects to one of them,
 * keeps the group owner address of the joined group and reports the outcome of a connection to
 * P2PService.handler (WIDI_CONNECTED, WIDI_NOTCONNECTED, WIDI_CANCELLED).
 */
public class P2PReceiver extends BroadcastReceiver {
    private final P2PService service;
    private final WifiP2pManager manager;
    private final WifiP2pManager.Channel channel;
    /**
     * Replaced with a new list rather than changed in place here, so a caller holding an earlier
     * list keeps a stable snapshot.
     */
    public List<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();
    private boolean discovering = false;
    /**
     * Set by startConnect and cleared by the first outcome, which keeps a later broadcast from
     * sending a second message. A connection that startConnect did not begin sends no message at
     * all.
     */
    private boolean connectionInProgress = false;
    /**
     * Null whenever no group is formed, after a disconnect, or while Wi-Fi Direct is not enabled.
     */
    private InetAddress groupOwnerAddress = null;

    public P2PReceiver(P2PService service) {
        this.service = service;
        manager = (WifiP2pManager) service.getSystemService(Context.WIFI_P2P_SERVICE);
        // Listener callbacks of this channel arrive on the service's main looper.
        channel = manager.initialize(service, service.getMainLooper(), null);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            // The peer list comes asynchronously; its arrival is what ends the discovering state.
            manager.requestPeers(channel, new WifiP2pManager.PeerListListener() {
                @Override
                public void onPeersAvailable(WifiP2pDeviceList list) {
                    peers = new ArrayList<WifiP2pDevice>(list.getDeviceList());
                    discovering = false;
                }
            });
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            NetworkInfo info = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            // A missing extra is treated like a disconnect.
            if (info != null && info.isConnected()) {
                manager.requestConnectionInfo(channel, new WifiP2pManager.ConnectionInfoListener() {
                    @Override
                    public void onConnectionInfoAvailable(WifiP2pInfo p2pInfo) {
                        // If the link is up but no group is formed, the address stays null, so a
                        // pending connect reports WIDI_NOTCONNECTED.
                        groupOwnerAddress = p2pInfo.groupFormed ? p2pInfo.groupOwnerAddress : null;
                        if (connectionInProgress) {
                            connectionInProgress = false;
                            service.handler.sendEmptyMessage(groupOwnerAddress != null ? P2PService.WIDI_CONNECTED : P2PService.WIDI_NOTCONNECTED);
                        }
                    }
                });
            } else {
                groupOwnerAddress = null;
                if (connectionInProgress) {
                    connectionInProgress = false;
                    service.handler.sendEmptyMessage(P2PService.WIDI_NOTCONNECTED);
                }
            }
        } else if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // Any state other than enabled clears everything, and so does an intent without the
            // extra, which reads as -1.
            if (intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1) != WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                peers = new ArrayList<WifiP2pDevice>();
                groupOwnerAddress = null;
                discovering = false;
            }
        }
    }

    public void startDiscovery() {
        // Set before the request so that onFailure, or the later peer list, can clear it.
        discovering = true;
        manager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int reason) {
                discovering = false;
            }
        });
    }

    /** True from startDiscovery until the peer list arrives or discovery fails. */
    public boolean getDiscoveryStatus() {
        return discovering;
    }

    public void startConnect(WifiP2pDevice device) {
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = device.deviceAddress;
        // Set before connect so that the failure callback or the connection broadcast finds it
        // true and reports.
        connectionInProgress = true;
        manager.connect(channel, config, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int reason) {
                connectionInProgress = false;
                service.handler.sendEmptyMessage(P2PService.WIDI_NOTCONNECTED);
            }
        });
    }

    public void cancelConnect() {
        // Cleared first so that the disconnect broadcast caused by the cancel does not also send
        // WIDI_NOTCONNECTED. WIDI_CANCELLED is sent whether the cancel succeeds or fails.
        connectionInProgress = false;
        manager.cancelConnect(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                service.handler.sendEmptyMessage(P2PService.WIDI_CANCELLED);
            }

            @Override
            public void onFailure(int reason) {
                service.handler.sendEmptyMessage(P2PService.WIDI_CANCELLED);
            }
        });
    }

    public boolean isConnectionInProgress() {
        return connectionInProgress;
    }

    public InetAddress getGroupOwnerAddress() {
        return groupOwnerAddress;
    }

    public void destroy() {
        // Only discovery and the peer list are reset; groupOwnerAddress and connectionInProgress
        // keep their values.
        manager.stopPeerDiscovery(channel, null);
        discovering = false;
        peers = new ArrayList<WifiP2pDevice>();
    }
}
