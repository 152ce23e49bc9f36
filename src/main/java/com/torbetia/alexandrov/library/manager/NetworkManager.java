/*
 * Tracks network connectivity changes and hands them to listeners that are held only by weak
 * references. One shared instance is used, and it is itself held weakly. The first startListen
 * call registers a single broadcast receiver for connectivity changes, and each call adds its
 * listener to the list. On each broadcast the receiver reads the active network's detailed state
 * and drops listeners that have been collected. It then passes the state to every live listener.
 * stopListen and that same pruning step unregister the receiver once the list is empty, so a later
 * startListen registers a new one.
 */
package com.torbetia.alexandrov.library.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * This is a class implementing network manager. You can use some of its features to simplify work with network.
 */
public class NetworkManager {

  public interface INetworkListener {
    public void onNetworkStateChanged(NetworkInfo.DetailedState networkState);
  }

  interface IListenerEnumerator {
    public void enumerate(INetworkListener listener);
  }

  /**
   * Only a weak reference is kept, so after the instance is collected getInstance builds a fresh
   * one with an empty listener list and no receiver.
   */
  private static volatile WeakReference<NetworkManager> m_instance = new WeakReference<NetworkManager>(null);

  private List<WeakReference<INetworkListener>> m_listeners = new ArrayList<WeakReference<INetworkListener>>();
  private BroadcastReceiver m_networkReceiver = null;

  /**
   * The first read skips the lock and the second read under the lock keeps two threads from each
   * creating an instance. The local variable holds a strong reference, so the instance cannot be
   * collected before it is returned.
   */
  public static NetworkManager getInstance() {
    NetworkManager instance = m_instance.get();

    if (instance == null) {
      synchronized (NetworkManager.class) {
        instance = m_instance.get();

        if (instance == null) {
          m_instance = new WeakReference<NetworkManager>(instance = new NetworkManager());
        }
      }
    }

    return instance;
  }

  public boolean isNetworkConnected(Context context) {
    NetworkInfo info = null;

    try {
      ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
      info = connectivityManager.getActiveNetworkInfo();
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    // False when there is no active network or when the service lookup threw.
    return info != null && info.isConnected();
  }

  /**
   * The receiver is registered on the given context only when none exists; later calls just add
   * the listener. Returns whether a receiver exists afterwards.
   */
  public boolean startListen(final Context context, INetworkListener listener) {
    if (m_networkReceiver == null) {
      m_networkReceiver = new BroadcastReceiver() {
    	  
        @Override
        public void onReceive(Context context, Intent intent) {
          final NetworkInfo info = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
          // Listeners receive null when there is no active network.
          final NetworkInfo.DetailedState state = (info == null ? null : info.getDetailedState());

          // Pruning runs before notifying; if every listener has been collected, this call
          // unregisters the receiver and the enumeration then finds nothing.
          checkAliveListeners(context);
          
          enumerateListeners(context, new IListenerEnumerator() {
            @Override
            public void enumerate(INetworkListener listener) {
              listener.onNetworkStateChanged(state);
            }
          });
        }
      };

      IntentFilter filter = new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
      context.registerReceiver(m_networkReceiver, filter);
    }

    addListener(listener);
    
    return (m_networkReceiver != null);
  }
  
  public void stopListen(Context context, INetworkListener listener) {
    removeListener(listener);
    
    checkAliveListeners(context);
  }
  
  private void addListener(INetworkListener listener) {
    for (WeakReference<INetworkListener> ref : m_listeners) {
      // Listeners are matched by identity, so a listener is never stored twice and one stopListen
      // call is enough to remove it.
      if (ref.get() == listener) return;
    }
    
    m_listeners.add(new WeakReference<INetworkListener>(listener));
  }
  
  private void removeListener(INetworkListener listener) {
    for (WeakReference<INetworkListener> ref : m_listeners) {
      if (ref.get() == listener) {
        ref.clear();
        
        // The loop breaks right after the removal, so the for-each never advances over the changed
        // list.
        m_listeners.remove(ref);
        break;
      }
    }
  }
  
  private void checkAliveListeners(Context context) {
    // Listeners list garbage collection
    for (int i = 0; i < m_listeners.size(); i++) {
      WeakReference<INetworkListener> ref = m_listeners.get(i);
      
      if (ref.get() == null) {
        m_listeners.remove(ref);
        // Stepping back rechecks the slot that the next entry shifted into. For example, with
        // [dead, dead, live], i goes 0, -1, 0, -1, 0 and stops on the live entry.
        i--;
      }
    }

    // Stop broadcast receiver for network connection changes if none of listeners is alive
    if (m_listeners.size() == 0) {
      if (m_networkReceiver != null) {
        // Unregistering needs a context that accepts this receiver, and clearing the field lets
        // the next startListen register again.
        context.unregisterReceiver(m_networkReceiver);
        m_networkReceiver = null;
      }
    }
  }
  
  protected void enumerateListeners(Context context, IListenerEnumerator enumerator) {
    // A copy is walked, so a listener may stop listening from its callback
    for (WeakReference<INetworkListener> ref : new ArrayList<>(m_listeners)) {
      INetworkListener curListener = ref.get();
      
      if (curListener != null) {
        enumerator.enumerate(curListener);
      }
    }
  }
  
}
