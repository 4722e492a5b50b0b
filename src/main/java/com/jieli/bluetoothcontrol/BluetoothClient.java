/*
 * Keeps one RFCOMM client connection to a remote device and moves bytes over it on worker threads.
 * tryToConnectSocket tears down any earlier connection and starts a connect thread. Once
 * connected, that thread starts a send thread fed by sendData, a read thread, and a dispatch
 * thread that passes each received chunk to the BluetoothEventListener. The socket, its streams
 * and mSocketState are shared by all these threads. releaseSocket closes them and reports
 * onSocketDisconnected only when the state was not already disconnected.
 */
package com.jieli.bluetoothcontrol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class BluetoothClient {
    private static final boolean DBG = false;
    private static final String TAG = "BluetoothClient";
    /**
     * The standard Serial Port Profile UUID, used to open the RFCOMM channel.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	
	/*Socket state*/
    /** Indicates the socket is disconnected. */
    public static final int STATE_DISCONNECTED	= 0;
    /** Indicates the socket is connecting. */
    public static final int STATE_CONNECTING	= 1;
    /** Indicates the socket is connected. */
    public static final int STATE_CONNECTED		= 2;
 
    
    private BluetoothEventListener mEventListener = null;
    
    private Context 	mContext;
    private Handler		mHandler;
    private final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    
    /**
     * Moves DISCONNECTED to CONNECTING to CONNECTED in the connect thread. releaseSocket and
     * release set it back to DISCONNECTED.
     */
    private int mSocketState = STATE_DISCONNECTED;
    
    private CreateSocketThread mCreateSocketThread = null;
    private ReceiveDataThread mReceiveDataThread = null;
    private SendDataThread mSendDataThread = null;
    private OnReceivedDataThread mOnReceivedDataThread = null;
    
    private BluetoothSocket mBluetoothSocket = null;
    private BluetoothServerSocket   mBluetoothServerSocket = null;
    private InputStream 	mInputStream = null;
    private OutputStream 	mOutputStream = null;
    
    private int socketData = 39064;
    
    private Handler socketHandler;
    /**
     * While true, releaseSocket closes the socket without calling onSocketDisconnected.
     * tryToConnectSocket sets it around its own teardown, so a reconnect does not report a
     * disconnect.
     */
    private boolean mDisableEventSend = false;
    
    
    

    /**
     * Constructor.
     * 
     * @param context
     *            The Context
     */
    public BluetoothClient(Context context) {
    	mContext = context;
    }

    public BluetoothClient(Handler handler) {
    	mHandler = handler;
    }
    
    public void setMsgHandler(Handler handler){
    	mHandler = handler;
    }

    public void setBluetoothEventListener(BluetoothEventListener listener){
    	mEventListener = listener;
    }
    
    
    /**
     * Try to connect the device.
     * 
     * */
    public synchronized void tryToConnectSocket(BluetoothDevice device){
    	// The old connect thread is kept before release clears it, so the new thread can join it
    	// and never touch the shared socket fields at the same time.
    	mDisableEventSend = true;
    	CreateSocketThread previous = mCreateSocketThread;
    	release();
    	mDisableEventSend = false;
    	mCreateSocketThread = new CreateSocketThread(device);
    	mCreateSocketThread.mPrevious = previous;
    	mCreateSocketThread.start();
    }
    
    
    /**
     * Send the data.
     * 
     * */
    public boolean sendData(byte[] out){
    	boolean res = false;
    	// Returns false when no live send thread exists, that is, before a connection completes or
    	// after release. Otherwise it returns whatever addData reports.
    	if(mSendDataThread == null || !mSendDataThread.isAlive()){
    		return res;
    	}
    	res = mSendDataThread.addData(out);
    	
    	return res;
    }
    
    
    /**
     * Receive the data from the device.
     * 
     * */
    public boolean receiveData(byte[] in){
    	boolean res = false;
    	// Queues the bytes on the dispatch thread as if they had been read from the socket, so the
    	// listener gets them through onDataReceived. Returns false when there is no live dispatch
    	// thread.
    	if(mOnReceivedDataThread == null || !mOnReceivedDataThread.isAlive()){
    		return res;
    	}
    	
    	mOnReceivedDataThread.addData(in);
    	res = true;
    	return res;
    }
    
    
    /**
     * Close the socket and its streams.
     * 
     * */
    private void releaseSocket() {
    	// Each close sits in its own try, so one failing close does not skip the others. A later
    	// call finds the state already DISCONNECTED and sends no second event.
    	if (mBluetoothSocket != null) {
			try {
			    mOutputStream.close();
			} catch (Exception e) {}
			
			try {
			    mInputStream.close();
			} catch (Exception e) {}
			
			try {
			    mBluetoothSocket.close();
			} catch (Exception e) {}
			
			mBluetoothSocket = null;
			mInputStream = null;
			mOutputStream = null;
		}
		
		if (mSocketState != STATE_DISCONNECTED) {
			mSocketState = STATE_DISCONNECTED;
			
			if(mEventListener != null && !mDisableEventSend){
				mEventListener.onSocketDisconnected();
			}
		}
	}
    
    /**
     * Stop all threads 
     */
    public synchronized void release() {
    	// Each cancel closes the socket and streams. Closing them ends the connect and read
    	// threads' blocking calls with an IOException, and the interrupt wakes the send and
    	// dispatch threads from wait. State ends as DISCONNECTED, with no event from this final
    	// assignment.
    	if (mCreateSocketThread != null) {
    		mCreateSocketThread.cancel();
    		mCreateSocketThread.interrupt();
    		mCreateSocketThread = null;
		}
	
		if(mSendDataThread != null){
			mSendDataThread.cancel();
			mSendDataThread.interrupt();
			mSendDataThread = null;
		}
		
		if(mReceiveDataThread != null){
			mReceiveDataThread.cancel();
			mReceiveDataThread.interrupt();
			mReceiveDataThread = null;
		}
		
		if(mOnReceivedDataThread != null){
			mOnReceivedDataThread.cancel();
			mOnReceivedDataThread.interrupt();
			mOnReceivedDataThread = null;
		}
		mSocketState = STATE_DISCONNECTED;
	}
    
    /***************************************
     * Create a Socket with a remote device 
     */
    private class CreateSocketThread extends Thread {
    	/**
    	 * Runs the blocking connect off the caller's thread, then starts the I/O threads.
    	 */
    	private BluetoothDevice mDevice;
    	// A connect still running from before shares the socket fields; this one waits for it to end.
    	private Thread mPrevious;
    	
    	public CreateSocketThread(BluetoothDevice device){
    		super();
    		mDevice = device;
    	}
    	
		public void run() {
			try {
				// If interrupted while waiting for the previous connect, this attempt ends without
				// touching the socket.
				if (mPrevious != null) mPrevious.join();
				mPrevious = null;
			} catch (InterruptedException e) {
				return;
			}
			// 确保不会为了这个连接编造一个设备探测的速度
			mBluetoothAdapter.cancelDiscovery();
			
			// Set before closing any leftover socket, so releaseSocket sees a live state and
			// reports the disconnect.
			mSocketState = STATE_CONNECTING;
			
		    while(mBluetoothAdapter.isDiscovering());
			
			// 如果之前存在一个socket时就关掉它 
			if (mBluetoothSocket != null) {
			    cancel();
			}
			try {
				// If creation throws, the socket stays null. The connect call below then throws
				// NullPointerException, which is handled like a failed connect.
				mBluetoothSocket = mDevice.createInsecureRfcommSocketToServiceRecord(MY_UUID);
			} catch (IOException e) {
				Log.e(TAG, "create = " + e);
			}
			
			try {
				// Blocks until the link is up or fails. On failure, cancel closes everything and,
				// with the state CONNECTING, fires onSocketDisconnected.
				mBluetoothSocket.connect();
				mInputStream = mBluetoothSocket.getInputStream();
				mOutputStream = mBluetoothSocket.getOutputStream();
			} catch(NullPointerException npl){
				npl.printStackTrace();
				cancel();
				return;
				
			} catch (IOException e) {
				e.printStackTrace();
				cancel();
				return;
			}
			
			
			/************Start Threads *********/
			synchronized (BluetoothClient.this) {
				// Released or replaced meanwhile: the socket was closed, so no threads start on it.
				if (mCreateSocketThread != this) return;
				// Each I/O thread is started only when its field is null. After release has
				// cleared all of them, all three start afresh.
				mSocketState = STATE_CONNECTED;
				
				if(mSendDataThread==null){
					mSendDataThread = new SendDataThread();
					mSendDataThread.start();
				}
				if(mReceiveDataThread==null){
					mReceiveDataThread = new ReceiveDataThread();
					mReceiveDataThread.start();
				}
				if(mOnReceivedDataThread==null){
					mOnReceivedDataThread = new OnReceivedDataThread();
					mOnReceivedDataThread.start();
				}
			}
			
			// Called outside the lock, on this connect thread.
			if(mEventListener != null){
				mEventListener.onSocketConnected(mDevice);
			}
		}

		public void cancel() {
			releaseSocket();
		}
    }
    
     
    /**
     * Send data thread
     */
    public class SendDataThread extends Thread{
    	/**
    	 * FIFO queue of pending writes. It is guarded by its own monitor, which addData notifies.
    	 */
    	private List<byte[]> mBufList = null;
    	private boolean mBreakFlag = false;
    	public SendDataThread(){
    		if(mBufList == null){
    			mBufList = new ArrayList<byte[]>();
    		}
    	}
    	
    	/**
    	 * Refuses data while no output stream exists. A buffer accepted here can still be dropped
    	 * if the thread stops first.
    	 */
    	public boolean addData(byte[] buf){
    		boolean res = false;
    		
    		if(mOutputStream == null){
	    		return res;
	    	}
    		
    		synchronized (mBufList) {
    			mBufList.add(buf);
    			mBufList.notify();
    			res = true;
			}
    		return res;
    	}
    	
    	
		@Override
		public void run() {
			
			while(true){
				byte[] buf = null;
				
				synchronized (mBufList) {
					// Waits only when the queue is empty. After a notify or an interrupt, the size
					// is checked again, so a wake-up with nothing queued just loops.
					if(mBufList.size()<=0){
						try{
							mBufList.wait();
						}catch(InterruptedException e){
							/**
							 * Thrown when a thread waiting for something has been interrupted with 
							 * Thread.interrupt().
							 * */
						}
					}
					
					if(mBufList.size()>0){
						buf = mBufList.get(0);
						mBufList.remove(0);
					}
				}
				
				// Checked after taking a buffer, so a buffer taken in the same pass as a cancel is
				// dropped unsent.
				if(mBreakFlag){
					break;
				}
				
				// Each buffer is written whole and reported through onDataSended. A write error
				// reports false and cancels, which closes the socket and ends the loop.
				if(buf != null && mOutputStream != null ){
					try{
						mOutputStream.write(buf);
						if(mEventListener != null){
							mEventListener.onDataSended(true);
						}
					}catch(IOException e){
						if(mEventListener != null){
							mEventListener.onDataSended(false);
						}
						cancel();
					}
				}
			}
		}
		
		public void cancel(){
			releaseSocket();
			mBreakFlag = true;
		}
    }
   

    /**
     * This thread runs during a connection with a remote device. It handles all incoming transmissions.
     */
    private class ReceiveDataThread extends Thread {
    	public ReceiveDataThread() {}

		public void run() {
		    int bytes;
		    // Reads up to 1046 bytes at a time. Each read is copied into an array of exactly the
		    // bytes read, so a 20-byte read yields a 20-byte chunk.
		    byte[] buffer = new byte[1046];
		    // Keep listening to the InputStream while connected
		    while (mInputStream != null) {
		        try { // Read from the InputStream
		            if ((bytes = mInputStream.read(buffer)) > 0) {
		                byte[] buf_data = new byte[bytes];
		                System.arraycopy(buffer, 0, buf_data, 0, bytes);
		                if (mOnReceivedDataThread != null) {
		                    mOnReceivedDataThread.addData(buf_data);
		                }
		            } else {
		                // A read of zero or end of stream (-1) does not end the loop. It sleeps
		                // 100 ms and reads again.
		                Thread.sleep(100);
		            }
		        } catch (Exception e) {
		            cancel();
		            break;
		        }
		    }
		}

		public void cancel() {
		    releaseSocket();
		}
	}

    

    
    /**
     * put this receive data opt to a new thread!
     * */
    public class OnReceivedDataThread extends Thread{
    	
    	/**
    	 * Received chunks wait here so listener callbacks run on this thread and never block the
    	 * socket reader.
    	 */
    	private List<byte[]> mReceivedBufList = null;
    	private volatile boolean mBreakFlag = false;
    	
    	public OnReceivedDataThread(){
    		if(mReceivedBufList == null){
    			mReceivedBufList = new ArrayList<byte[]>();
    		}
    	}
    	
    	/**
    	 * Always queues and returns true, even after cancel. Anything queued then is never
    	 * delivered.
    	 */
    	public boolean addData(byte[] buf) {
    		synchronized (mReceivedBufList) {
    			mReceivedBufList.add(buf);
    			mReceivedBufList.notify();
			}
    		return true;
    	}
    	
		@Override
		public void run(){
			while(true){
				byte[] buf = null;
				
				synchronized (mReceivedBufList) {
					if(mReceivedBufList.size()<=0){
						try{
							mReceivedBufList.wait();
						}catch(InterruptedException e){
						}
					}
					
					if(mReceivedBufList.size()>0){
						buf = mReceivedBufList.get(0);
						mReceivedBufList.remove(0);
					}
				}
				
				// A chunk taken in the same pass as cancel is dropped, not delivered.
				if(mBreakFlag){
					break;
				}
				
				if(buf != null){
					if(mEventListener != null)
						mEventListener.onDataReceived(buf);
				}
			}
		}
		
		public void cancel(){
			// The flag is set before the interrupt, so the woken thread sees it and exits.
			mBreakFlag = true;
			this.interrupt();
		}
    }

	/**
	 * Callbacks arrive on worker threads. onSocketConnected comes from the connect thread,
	 * onDataSended from the send thread, onDataReceived from the dispatch thread, and
	 * onSocketDisconnected from whichever thread calls releaseSocket.
	 */
	public interface BluetoothEventListener{
		public void onSocketConnected(BluetoothDevice device);
		public void onSocketDisconnected();
		public void onDataReceived(byte[] data);
		public void onDataSended(boolean success);
	}
}
