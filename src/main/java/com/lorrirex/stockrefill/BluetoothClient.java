/*
 * Sends HTTP-style requests to a paired Bluetooth device and turns its framed replies into typed
 * objects. init must run first, because connect, request and the query methods call mBTController,
 * which only init assigns. setActivity supplies the activity that callbacks are posted to. connect
 * and request schedule timeouts on a main-thread handler, and a connection event or a reply
 * cancels them. Outgoing data is compressed and wrapped in four STX and four ETX bytes. Incoming
 * bytes pass from the library listener into the current Buffer, which decompresses a finished
 * frame and parses it with Jackson.
 */
package com.lorrirex.stockrefill;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import co.lujun.lmbluetoothsdk.BluetoothController;
import co.lujun.lmbluetoothsdk.base.BluetoothListener;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BluetoothClient {

  private static String LOG="BT_CLIENT";
  // Connection states reported by the Bluetooth library
  private static final int STATE_CONNECTED = 3;
  private static final int STATE_DISCONNECTED = 4;
  private BluetoothController mBTController;
  /**
   * Frame marker values; they match the bytes 2 and 3 that request writes around each payload.
   */
  private int STX = 2;
  private int ETX = 3;
  /**
   * Bound to the main looper, so the connect and request timeout runnables run on the UI thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private AppCompatActivity activity;
  private BluetoothDevice connectedDevice;
  private Runnable onRequestFail;
  private Buffer buffer;

  public interface OnDeviceFound{
    void run(BluetoothDevice device);
  }

  public interface OnResponseCompleted<T>{
    void run(T response);
  }

  public interface OnBluetoothConnected{
    void run(BluetoothDevice device);
  }

  /**
   * These hold the callbacks of the most recent connect or request call; each new call overwrites
   * them.
   */
  private OnResponseCompleted onResponseCompleted;
  private OnDeviceFound onDeviceFound;
  private OnBluetoothConnected onBluetoothConnected;
  private Runnable onBluetoothConnectFail;

  /**
   * Arms a 40-second timeout that runs the failure callback unless the listener sees
   * STATE_CONNECTED first and removes it.
   */
  public void connect(String mac,OnBluetoothConnected onBluetoothConnected,Runnable onBluetoothConnectFail){
    this.onBluetoothConnected=onBluetoothConnected;
    this.onBluetoothConnectFail=onBluetoothConnectFail;
    mBTController.connect(mac);
    handler.postDelayed(this.onBluetoothConnectFail,40000);
  }

  public void startScan(){
    mBTController.startScan();
  }

  public Set<BluetoothDevice> getBondedDevices(){
    return mBTController.getBondedDevices();
  }

  /**
   * Disconnects only when both an activity has been set and init has built the controller.
   */
  public void onActivityPause() {
    if(activity != null)
      if(mBTController != null)
        mBTController.disconnect();
  }

  public boolean isNotConnected(String mac){
    return !isConnectedTo(mac);
  }

  /**
   * Compares the MAC strings with equals, so the case must match what the platform reports.
   */
  public boolean isConnectedTo(String mac){
    BluetoothDevice currentDevice=mBTController.getConnectedDevice();
    if(currentDevice==null){
      return false;
    }
    return currentDevice.getAddress().equals(mac);
  }

  public BluetoothDevice getConnectedDevice(){
    return mBTController.getConnectedDevice();
  }

  public boolean isBluetoothEnabled(){
    return mBTController.isEnabled();
  }

  public void setActivity(AppCompatActivity activity){
    this.activity=activity;
  }

  /**
   * Only one request is tracked at a time: the callbacks, the timeout runnable and the Buffer are
   * stored in fields, so a second call replaces those of the first.
   */
  public <T> void request(Class<T> clazz,HttpRequest req, OnResponseCompleted<T> onResponseCompleted,Runnable onRequestFail){
    Log.d(LOG,"request() curr conn state:"+mBTController.getConnectionState()+mBTController.isAvailable());
    // When not connected, reconnect to the last device that reached STATE_CONNECTED and repeat
    // this request once connected. This needs connectedDevice, which is only set after a first
    // successful connection; if the reconnect times out, the caller's failure callback runs.
    if(mBTController.getConnectionState()!=STATE_CONNECTED) {

      Log.d(LOG, "RECONNECT BT");
      connect(connectedDevice.getAddress(), (b) -> {
        request(clazz,req, onResponseCompleted, onRequestFail);
      },onRequestFail);
      return;
    }
    this.onResponseCompleted=onResponseCompleted;
    // Wraps the caller's failure callback so it runs on the UI thread, and only while an activity
    // with a context is present.
    this.onRequestFail=()->{
      if(activity!=null&&activity.getApplicationContext()!=null) {
        activity.runOnUiThread(onRequestFail);
      }
    };
    // The request fails after 60 s unless a reply or onFail removes this first. A reply that
    // cannot be parsed goes to onFail.
    handler.postDelayed(this.onRequestFail,60000);
    // A fresh Buffer per request drops any bytes left over from an earlier reply.
    this.buffer =new Buffer(){
      @Override
      void onComplete(String res) {
        try{
          // Jackson maps the reply text, with its status prefix already removed, onto the caller's
          // class.
          T response= Json.getJsonMapper().readValue(res,clazz);
          handler.removeCallbacks(BluetoothClient.this.onRequestFail);
          activity.runOnUiThread(()->{
            if(activity.getApplicationContext()!=null)
              BluetoothClient.this.onResponseCompleted.run(response);
            else
              Log.e(LOG,"Context IS NULL");
          });
        }catch (IOException e){
          e.printStackTrace();
          onFail(e.getMessage());
        }
      }

      @Override
      void onFail(String res) {
        handler.removeCallbacks(BluetoothClient.this.onRequestFail);
        activity.runOnUiThread(()->{
          if(activity.getApplicationContext()!=null)
            BluetoothClient.this.onRequestFail.run();
          else
            Log.e(LOG,"Context IS NULL");
        });
      }
    };
    // Request is framed by four STX bytes before and four ETX bytes after the compressed payload
    mBTController.write(new byte[]{2,2,2,2});
    try {
      Log.d(LOG,"recv: req: "+req.url);
      // req.toString() yields "HTTP " followed by the request's JSON, which is compressed before
      // sending. If compression throws, the STX and ETX markers are still written around an empty
      // payload.
      byte[] compressedRequest=Utils.compress(req.toString());
      mBTController.write(compressedRequest);
    } catch (IOException e) {
      e.printStackTrace();
    }
    mBTController.write(new byte[]{3,3,3,3});
  }

  /**
   * The controller is built with this fixed service UUID, so the remote side must listen on the
   * same one.
   */
  public void init(Context context){
    uuid = UUID.fromString("6b36e854-9fa7-4139-aa04-7b2c5d873a5b");
    mBTController  = BluetoothController.getInstance().build(context);
    mBTController.setAppUuid(uuid);
    // With Bluetooth off, init stops here: no listener is registered and openBluetooth is not
    // called.
    if(!mBTController.isEnabled()){
      return;
    }
    mBTController.setBluetoothListener(new BluetoothListener() {
      @Override public void onActionStateChanged(int preState, int state) {
        Log.d(LOG,"Bluetooth state: " + Utils.transBtStateAsString(state));
      }

      @Override public void onActionDiscoveryStateChanged(String discoveryState) {
        Log.d(LOG,"onActionDiscoveryStateChanged:" + discoveryState);
      }

      @Override public void onActionScanModeChanged(int preScanMode, int scanMode) {

      }

      @Override public void onBluetoothServiceStateChanged(int state) {
        Log.d(LOG,"onBluetoothServiceStateChanged:" + Utils.transConnStateAsString(state));
        if(state==STATE_CONNECTED){

          Log.d(LOG,"STATE_CONNECTED");
          // Remembered so request and the disconnect handler can reconnect to this device later.
          connectedDevice=mBTController.getConnectedDevice();
          activity.runOnUiThread(() -> {
            if(activity.getApplicationContext()!=null)
              Utils.Toast(context,"Connected: "+mBTController.getConnectedDevice().getName()+"@"+mBTController.getConnectedDevice().getAddress(),Toast.LENGTH_LONG);
            else
              Log.e(LOG,"Context IS NULL");
          });
          handler.removeCallbacks(onBluetoothConnectFail);
          // Cleared after cancelling; the next connect call installs its own timeout.
          onBluetoothConnectFail=null;
          if(onBluetoothConnected!=null)
            activity.runOnUiThread(()->{
              if(activity.getApplicationContext()!=null)
                onBluetoothConnected.run(mBTController.getConnectedDevice());
              else
                Log.e(LOG,"Context IS NULL");
            });
        }else if(state==STATE_DISCONNECTED){
          Log.d(LOG,"STATE_DISCONNECTED");
          Log.d(LOG,"TRY RECONNECT");
          // Reconnects to the last connected device whenever the link drops, if there was one.
          if(connectedDevice!=null)
            mBTController.reConnect(connectedDevice.getAddress());
        }
      }

      // Scan results reach the caller only if setOnDeviceFound has supplied a callback.
      @Override public void onActionDeviceFound(BluetoothDevice device, short rssi) {

        if(onDeviceFound !=null)
          onDeviceFound.run(device);
      }


      // Each chunk from the link is appended to the current request's Buffer.
      @Override public void onReadData(BluetoothDevice device, byte[] data) {
        buffer.toBuffer(data);
      }
    });
    mBTController.openBluetooth();
    Set<BluetoothDevice> bondedDevices = mBTController.getBondedDevices();
    for (BluetoothDevice device : bondedDevices) {
      Log.d(LOG,"bonded:"+device.getName()+" mac:"+device.getAddress());
    }
  }


  UUID uuid;
  public void setOnDeviceFound(OnDeviceFound onDeviceFound){
    this.onDeviceFound = onDeviceFound;
  }

  private void keepAlive(){

  }

  /**
   * Loops forever, calling keepAlive every 200 ms while keepRunning is true. An interrupt is only
   * printed and the loop continues.
   */
  private class SendKeepAlive extends Thread{

    private boolean keepRunning=true;

    public void pauseKeepAlive() {
      this.keepRunning = false;
    }

    public void sendKeepAlive() {
      this.keepRunning = true;
    }

    public void run(){
      while(true){
        try {
          if(keepRunning)
            keepAlive();
          Thread.sleep(200);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }
  }


  /**
   * Rebuilds one reply from chunks that may split or join frames. Four STX bytes restart
   * collection, and four ETX bytes mark the reply as complete.
   */
  private class Buffer {

    private List<Byte> byteBuffer=new ArrayList<>();
    boolean isCompleted=false;

    /**
     * Returns zeros when fewer than four bytes are buffered; zero equals neither STX nor ETX, so a
     * short buffer never matches.
     */
    private byte[] lastFour(){
      byte[] last=new byte[4];
      if(byteBuffer.size()>=4){
        last[0]=byteBuffer.get(byteBuffer.size()-4);
        last[1]=byteBuffer.get(byteBuffer.size()-3);
        last[2]=byteBuffer.get(byteBuffer.size()-2);
        last[3]=byteBuffer.get(byteBuffer.size()-1);
      }
      return last;
    }

    private boolean isStx() {
      byte[] last=lastFour();
      return last[0]==STX&&last[1]==STX&&last[2]==STX&&last[3]==STX;
    }

    private boolean isEtx() {
      byte[] last=lastFour();
      return last[0]==ETX&&last[1]==ETX&&last[2]==ETX&&last[3]==ETX;
    }

    /**
     * Markers are checked after every single byte, so a marker split across two chunks is still
     * detected.
     */
    public void toBuffer(byte[] data) {
      Log.d(LOG,"recv: "+new String(data));
      for(int i=0;i<data.length;i++){
        byteBuffer.add(data[i]);
        if(isStx()){

          Log.d(LOG,"recv: STX");
          // Clearing here also drops the four STX bytes themselves, so the payload starts right
          // after them.
          byteBuffer.clear();
          isCompleted=false;
        }
        if(isEtx()){

          Log.d(LOG,"recv: ETX");
          isCompleted=true;
        }
      }

      // A completed frame is decompressed as a whole, and any decompression error is sent to
      // onFail.
      if(isCompleted){
        try{
          byte[] bytes=new byte[byteBuffer.size()];
          int j=0;
          for(byte b:byteBuffer){
            bytes[j]=b;
            j++;
          }
          String decompressed=Utils.decompress(bytes);
          Log.d(LOG,"recv: complete: "+decompressed);
          // The status prefix "HTTP OK" is 7 characters long. For example, "HTTP OK{\"id\":5}"
          // becomes "{\"id\":5}" for onComplete; any other start sends the whole text to onFail.
          if(decompressed.startsWith("HTTP OK"))
            onComplete(decompressed.substring(7));
          else
            onFail(decompressed);
        }catch(Exception e){
          e.printStackTrace();
          onFail(e.getMessage());
        }
      }
    }

    /**
     * Empty hooks that the anonymous Buffer in request overrides.
     */
    void onComplete(String res){}

    void onFail(String res) {

    }
  }


  /**
   * Serialized by Jackson through its public fields method, url and data. The one-argument
   * constructor keeps method "GET", and the two-argument one sets "POST".
   */
  public static class HttpRequest{
    public HttpRequest(String url){
      this.url=url;
    }
    public HttpRequest(String url,Object data){
      this.url=url;
      this.data=data;
      this.method="POST";
    }
    public String method="GET";
    public String url;
    public Object data;
    @Override
    public String toString() {
      try {
        // Returns "" if serialization fails.
        return "HTTP "+Json.getJsonMapper().writeValueAsString(this);
      } catch (JsonProcessingException e) {
        e.printStackTrace();
      }
      return "";
    }
  }

}
