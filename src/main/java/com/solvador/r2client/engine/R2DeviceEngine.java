/*
 * Runs a TCP server on the loopback address that takes framed byte commands from a local peer and
 * answers each with short status frames. While it does so it writes, replaces or deletes files
 * under the app's files directory. The run loop serves one client at a time and hands each chunk
 * it reads to parseRequest. parseRequest dispatches on the byte at index 2, re-parses leftover
 * bytes recursively, and reads more from the same stream when a file-data frame is incomplete. A
 * reflect request stores its parsed header in clientInfo, and later file-data frames need that
 * header for the target path and action; a split file gathers in fullFileData until its last
 * packet arrives. Shared flags in R2DeviceEngineStatus (serverRunFlag, isBusy, dimmingOn) gate the
 * loop and the handlers, and the loading overlay and error dialogs always run on the UI thread.
 */
package com.solvador.r2client.engine;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MXPWebView;
import com.solvador.command.device.DeviceUtil;
import com.solvador.command.resourceUpdate.ResourceUpdate;
import com.solvador.r2client.R2ClientErrors;
import com.solvador.r2client.frame.CommandFrame;
import com.solvador.r2client.frame.SfileInfo;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;

public class R2DeviceEngine implements Runnable {

	/**
	 * Fixed part of a file-data frame beyond its payload: a complete frame is payload length plus
	 * 23 bytes, so a 100-byte payload needs a 123-byte frame.
	 */
	static final int TX_REFLECT_REQUEST_BASE_LENGTH	= 23;

	/**
	 * Base directory for every file operation. The constructor sets it and each file-data frame
	 * resets it to the app's files directory; isInsideRoot checks target paths against it.
	 */
	private static File rootPath;
	/**
	 * The socket is bound to this port on the loopback address only, with a backlog of 50.
	 */
	protected int SERVER_PORT = 50011;

	public MXPBaseActivity mxp;
	public ServerSocket serverSocket = null;

	protected boolean isStopped = false;
	protected Thread	runningThread = null;

	public Socket clientSocket = null;
	/**
	 * Each stream read returns at most this many bytes, so a frame longer than 4096 bytes arrives
	 * over several reads and parseRequest has to join them.
	 */
	private int bufferSize = 4 * 1024;		// 4K Buffer
	private byte[] commBuffer;

	private InputStream input;
	private OutputStream output;
	public DataOutputStream dos;

	/**
	 * Exact-length copy of the last read, because parseRequest takes the array length as the
	 * length of the received data.
	 */
	private byte[] receiveData;
	/**
	 * Payloads of a split file, appended packet by packet; null means no split file is in
	 * progress. The last packet and cancellation both set it back to null.
	 */
	private byte[] fullFileData = null;

	/**
	 * Header of the current reflect request, set by reqReflectResponse. File-data frames need it;
	 * without it they are dropped. It is cleared after a finished file, on cancel and when an
	 * error dialog is dismissed.
	 */
	LoadingOverlay clientInfo;
	PopupWindow pwLoading;
	private TextView loadingTextView;

	/**
	 * Last packet number seen for a split file, where 0 means none yet; cancel, the final block
	 * and error handling reset it.
	 */
	int txReqFileSeqChecker = 0;
	/**
	 * File count and file index taken from the reflect request, used to compute the progress
	 * percentage shown in the overlay.
	 */
	int totalSeq = 0;
	int currentSeq = 0;

	private String deviceModel = "";

	/**
	 * Binds the status target view to the app view, records the device model, sets the root path
	 * and builds the loading popup before any dimming request can need it. A swipe left opens the
	 * debug popup and dims the window, a swipe right closes it, and any touch first closes an open
	 * debug popup before normal gesture handling.
	 */
	public	R2DeviceEngine(MXPBaseActivity activity) {
		mxp = activity;
		R2DeviceEngineStatus.setTargetView(mxp.getAppView());
		deviceModel = DeviceUtil.getModel();

		setRootPath(new File(mxp.getFilesDir(), ""));

		initializeLoadingPopupWindow();
		if (R2DeviceEngineStatus.targetView != null) {
			R2DeviceEngineStatus.targetView.setOnTouchListener(new GestureTouchListener(mxp) {
				@Override
				public void onSwipeLeft() {
					DebugPopup.buildPopup(mxp);
					DebugPopup.showPopup();
					adjustDimmingOnly(true);
				}

				@Override
				public void onSwipeRight() {
					DebugPopup.dismissPopup();
					adjustDimmingOnly(false);
				}

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Any touch first closes an open debug popup and restores full brightness,
					// then passes the event to the base gesture detector.
					if (DebugPopup.getPopup() != null && DebugPopup.getPopup().isShowing()) {
						DebugPopup.dismissPopup();
						adjustDimmingOnly(false);
					}

					return super.onTouch(v, event);
				}
			});
		}
	}

	private static void setRootPath(File path) {
		rootPath = path;
	}

	/**
	 * Both paths are canonicalized, so ".." segments and symbolic links are resolved before the
	 * comparison. The target must lie strictly below the root: adding the separator rejects the
	 * root itself and any sibling that shares a prefix, e.g. root /x/files rejects /x/files2/a.
	 * Any IOException while resolving counts as outside.
	 */
	private static boolean isInsideRoot(String path) {
		try {
			String base = rootPath.getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Records the running thread, allocates the read buffer and opens the server socket, then
	 * accepts clients while serverRunFlag is set. For each client it passes every chunk read to
	 * parseRequest until the stream ends, and then waits for the next client.
	 */
	@Override
	public void run() {
		synchronized (this) {
			this.runningThread = Thread.currentThread();
		}

		commBuffer = new byte[bufferSize];

		openServerSocket();

		try {
			while (R2DeviceEngineStatus.serverRunFlag) {
				// openServerSocket leaves this null when binding fails, and the loop then ends
				// without accepting.
				if (this.serverSocket == null) break;

				// Blocks until a client connects; a second client is accepted only after the
				// previous client's stream has ended.
				clientSocket = this.serverSocket.accept();
				clientSocket.setKeepAlive(true);

				input = clientSocket.getInputStream();
				output = clientSocket.getOutputStream();

				dos = new DataOutputStream(output);

				while (input != null) {
					if (R2DeviceEngineStatus.serverRunFlag) {
						// Blocks until data arrives. parseRequest may read more bytes from this
						// same stream while it joins a file-data frame.
						int readBytes = input.read(commBuffer);

						if (readBytes > 0) {
							receiveData = new byte[readBytes];
							System.arraycopy(commBuffer, 0, receiveData, 0, readBytes);

							parseRequest(receiveData);
						} else if (readBytes <= 0) {
							// End of stream shows the connection-error dialog only while the
							// overlay is dimmed and no other error dialog is open, then leaves the
							// inner loop so a new client can be accepted.
							if (R2DeviceEngineStatus.dimmingOn) {
								if (!R2DeviceEngineStatus.isBusy) {
									String errMsg = "Error Code : " + R2ClientErrors.R2_CONNECTION_ERROR.getCode();
									errMsg += "\n";
									errMsg += R2ClientErrors.R2_CONNECTION_ERROR.getMessage();

									showAlertDialogOnErrorUSB(errMsg);
								}
							}
							break;
						}
					} else {
						break;
					}
				}
			}
		} catch (SocketException e) {
			if (!R2DeviceEngineStatus.serverRunFlag) {
				stop();
			} else {
				stop();
				String errMsg = "Error Code : " + R2ClientErrors.R2_CONNECTION_ERROR.getCode();
				errMsg += "\n";
				errMsg += R2ClientErrors.R2_CONNECTION_ERROR.getMessage();

				showAlertDialogOnErrorUSB(errMsg);
			}
		} catch (IOException e) {
			// Any other I/O failure while the server should still run closes everything and calls
			// restart, which calls run again on this same thread.
			if (R2DeviceEngineStatus.serverRunFlag) {
				stop();
				restart();
			} else {
				stop();
			}

		}
	}

	/**
	 * Dispatches one buffer on the command byte at index 2; a buffer shorter than 3 bytes gets a
	 * protocol-error frame. A single read may hold several frames, so each handler that knows its
	 * frame length passes the rest back here recursively.
	 */
	private void parseRequest(byte[] recvBuffer) {
		if (recvBuffer.length > 2) {

			if (recvBuffer[2] == 33) {				// model request
				// A model request is exactly 3 bytes. A longer buffer has its first 3 bytes
				// answered and the remainder parsed as further frames.
				if (recvBuffer.length == 3) {
					appStatusResponse(recvBuffer);
				} else if (recvBuffer.length > 3) {
					byte[] modelCmd = new byte[3];
					System.arraycopy(recvBuffer, 0, modelCmd, 0, 3);
					appStatusResponse(modelCmd);

					byte[] others = new byte[recvBuffer.length - 3];
					System.arraycopy(recvBuffer, 3, others, 0, recvBuffer.length - 3);

					parseRequest(others);
				}
			} else if (recvBuffer[2] == 34) {		// app info request
				 appInfoResponse(recvBuffer);
			} else if (recvBuffer[2] == 49) {		// reflect request
				reqReflectResponse(recvBuffer);
			} else if (recvBuffer[2] == 65) {		// file data packet
				// SfileInfo parses the header from the buffer, including the payload length, and
				// the three cases below compare the buffer length against payload length plus 23.
				SfileInfo sfileInfo = new SfileInfo(recvBuffer);

				// The frame is incomplete. One more chunk is read and appended, then the joined
				// buffer is processed, parsed again if it is still short, or split if it is too
				// long. Example: a 5000-byte payload needs 5023 bytes; a first read of 4096 plus a
				// second of 927 gives exactly 5023.
				if (recvBuffer.length < sfileInfo.getPayloadLength() + TX_REFLECT_REQUEST_BASE_LENGTH) {
					try {
						int readBytes = input.read(commBuffer);

						// If this extra read returns nothing, the partial frame is discarded
						// without any reply.
						if (readBytes > 0) {
							byte[] tempArray = new byte[readBytes];
							System.arraycopy(commBuffer, 0, tempArray, 0, readBytes);

							//Appending according to received length
							byte[] tempArrayAppend = new byte[recvBuffer.length + tempArray.length];
							System.arraycopy(recvBuffer, 0, tempArrayAppend, 0, recvBuffer.length);
							System.arraycopy(tempArray, 0, tempArrayAppend, recvBuffer.length, tempArray.length);

							int cmdLength = sfileInfo.getPayloadLength()+TX_REFLECT_REQUEST_BASE_LENGTH;
							if (tempArrayAppend.length == cmdLength) {
								txReflectSfileProcess(tempArrayAppend);
							} else if (tempArrayAppend.length < cmdLength) {
								// Still short, so the recursive call reads again and keeps joining
								// until the frame is complete.
								parseRequest(tempArrayAppend);
							} else if (tempArrayAppend.length > cmdLength) {
								byte[] sfilePacket = new byte[cmdLength];
								byte[] packets = new byte[tempArrayAppend.length - cmdLength];

								System.arraycopy(tempArrayAppend, 0, sfilePacket, 0, cmdLength);
								System.arraycopy(tempArrayAppend, cmdLength, packets, 0, tempArrayAppend.length - cmdLength);

								txReflectSfileProcess(sfilePacket);
								parseRequest(packets);
							}
						}
					} catch (IOException e) {
						Log.e("R2Client", ">>> parseRequest TX_REFLECT_SFILE read error : ", e);
					}
				} else if (recvBuffer.length == sfileInfo.getPayloadLength() + TX_REFLECT_REQUEST_BASE_LENGTH) {
					txReflectSfileProcess(recvBuffer);
				} else if (recvBuffer.length > sfileInfo.getPayloadLength() + TX_REFLECT_REQUEST_BASE_LENGTH) {
					byte[] sfilePacket = new byte[sfileInfo.getPayloadLength()+TX_REFLECT_REQUEST_BASE_LENGTH];
					System.arraycopy(recvBuffer, 0, sfilePacket, 0, sfileInfo.getPayloadLength()+TX_REFLECT_REQUEST_BASE_LENGTH);
					txReflectSfileProcess(sfilePacket);

					int otherCommandLength = recvBuffer.length - (sfileInfo.getPayloadLength()+TX_REFLECT_REQUEST_BASE_LENGTH);
					if (otherCommandLength > 0) {
						byte[] others = new byte[otherCommandLength];
						System.arraycopy(recvBuffer, sfileInfo.getPayloadLength() + TX_REFLECT_REQUEST_BASE_LENGTH, others, 0, recvBuffer.length - (sfileInfo.getPayloadLength() + TX_REFLECT_REQUEST_BASE_LENGTH));
						parseRequest(others);
					}
				}
			} else if (recvBuffer[2] == 50) {		// cancel request
				cancelReflectProcess(recvBuffer);
				// A cancel also restarts the split-file sequence tracking.
				txReqFileSeqChecker = 0;
			} else {
				// An unknown command byte gets an error frame echoing the request, and an error
				// dialog that blocks further file frames until it is dismissed.
				sendErrorResponse(recvBuffer, R2ClientErrors.R2_COMMAND_ERROR.getCode());
			}
		} else {
			sendErrorResponse(recvBuffer, R2ClientErrors.R2_PROTOCOL_ERROR.getCode());
		}
	}

	/**
	 * Handles one complete file-data frame. It needs clientInfo from an earlier reflect request
	 * with a nonzero protocol version and command. A packet count of 1 means the whole file is in
	 * this frame; a larger count means the file is split and its payloads gather in fullFileData
	 * until the last packet. While an error dialog is open, a busy reply is sent instead of
	 * writing anything.
	 */
	private void txReflectSfileProcess(byte[] recvBuffer) {
		setRootPath(new File(mxp.getFilesDir(), ""));

		SfileInfo sfile = new SfileInfo(recvBuffer);

		// isBusy is set while an error dialog is showing and cleared by its OK button, so no file
		// is touched during that time.
		if(!R2DeviceEngineStatus.isBusy) {
			if (clientInfo != null) {
				if (clientInfo.getProtocolVersion() != 0 && clientInfo.getCommand() != 0) {
					if (sfile.getPacketCount() == 1) {				// One time file
						boolean result = false;
						int errorCode = -1;

						// Free space is checked against the payload length before any file work.
						// If it fails, result stays false and errorCode stays -1, which leads to
						// the failure replies below.
						if (ResourceUpdate.PatchDownloadCallback.hasFreeSpace(sfile.getPayloadLength(), false)) {
							// 1. File path making process
							String newFilePath = rootPath + "/" +
									((clientInfo.getSubDirLength() > 0) ? clientInfo.getSubDir() : clientInfo.getAppDir()) + "/" +
									clientInfo.getFileName();

							// The path is built from the root, then the subdirectory when its
							// length is above zero or else the app directory, then the file name.
							// After canonicalization it must still lie under the root, or it is
							// reported as a write error.
							if (!isInsideRoot(newFilePath)) {
								errorCode = R2ClientErrors.R2_FILE_WRITE_ERROR.getCode();
							}
							// 2. EDIT process
							else if (clientInfo.getAction() == 3) {
								// EDIT keeps a backup: an existing file is renamed to its name
								// plus "_", the new content is written, and the backup is deleted
								// on success or renamed back on any exception.
								File tempFile = new File(newFilePath);
								File tmpOrgFile = null;

								if (tempFile.exists()) {
									tmpOrgFile = new File(newFilePath + "_");
									tempFile.renameTo(tmpOrgFile);
								} else {
									tempFile.getParentFile().mkdirs();

									try {
										tempFile.createNewFile();
									} catch (IOException e) {
										errorCode = R2ClientErrors.R2_FILE_WRITE_ERROR.getCode();
									}
								}

								FileOutputStream fos = null;
								try {
									if (sfile.getPayloadLength() > 0) {
										File file = new File(newFilePath);

										fos = new FileOutputStream(file);
										fos.write(sfile.getPayload());
										fos.close();
									}

									if (tmpOrgFile != null && tmpOrgFile.exists()) {
										tmpOrgFile.delete();
									}
									result = true;
								} catch (Exception e) {
									// Any exception in the edit write is reported with the
									// file-remove error code after the backup has been restored.
									errorCode = R2ClientErrors.R2_FILE_REMOVE_ERROR.getCode();

									if (tmpOrgFile != null && tmpOrgFile.exists()) {
										tmpOrgFile.renameTo(tempFile);
									}
								} finally {
									try {
										if (fos != null)
											fos.close();
									} catch (IOException e) {
									}
								}
							}
							// 3. DELETE process
							else if (clientInfo.getAction() == 1) {
								// DELETE counts as success whatever File.delete returns.
								File oldFile = new File(newFilePath);

								oldFile.delete();
								result = true;
							}
							// 4. ADD New File process
							else if (clientInfo.getAction() == 2) {
								// ADD creates any missing parent directories and then either
								// writes the payload, replacing an existing file, or creates an
								// empty file for a zero-length payload.
								File file = new File(newFilePath);

								FileOutputStream fos = null;
								try {
									file.getParentFile().mkdirs();

									if (sfile.getPayloadLength() > 0) {
										fos = new FileOutputStream(file);

										fos.write(sfile.getPayload());
										fos.close();
									} else {
										file.createNewFile();
									}
									result = true;
								} catch (FileNotFoundException fnfe) {
									errorCode = R2ClientErrors.R2_FILE_WRITE_ERROR.getCode();
								} catch (IOException ioe) {
									errorCode = R2ClientErrors.R2_FILE_WRITE_ERROR.getCode();
								} finally {
									try {
										if (fos != null)
											fos.close();
									} catch (IOException e) {
									}
								}
							}
						}

						// Success sends two replies in order: the 3 state bytes ending in 1, then
						// the first 6 bytes of toBytes with state C set to -64. When the file
						// index equals the file count, this was the last file of the batch and the
						// overlay is removed.
						if (result) {
							sfile.setStateA(sfile.getProtocolVersion());			// A
							sfile.setStateB(sfile.getSequence());			// B
							sfile.setStateC((byte) 1);					// C
							byte[] respPayload = sfile.getStates();

							try {
								dos.write(respPayload, 0, 3);
							} catch (IOException e) {
								sendErrorResponse(recvBuffer, R2ClientErrors.R2_INTERNAL_ERROR.getCode());
							}

							sfile.setStateA(sfile.getProtocolVersion());			// A
							sfile.setStateB(sfile.getSequence());			// B
							sfile.setStateC((byte) -64);				// C
							respPayload = sfile.toBytes();

							try {
								dos.write(respPayload, 0, 6);
							} catch (IOException e) {
								sendErrorResponse(recvBuffer, R2ClientErrors.R2_INTERNAL_ERROR.getCode());
							}

							if (clientInfo.getFileIndex() == clientInfo.getFileCount()) {
								adjustDimming(false);
							}

							// Clearing the header means the next file-data frame needs a new
							// reflect request.
							clientInfo = null;
						} else {
							// Failure sends the 3 state bytes ending in 2. On the final packet it
							// also sends a 6-byte reply with -63 and an error frame carrying
							// errorCode, where -1 becomes a payload length of 0 in
							// sendErrorResponse.
							sfile.setStateA(sfile.getProtocolVersion());			// A
							sfile.setStateB(sfile.getSequence());			// B
							sfile.setStateC((byte) 2);					// C
							byte[] respPayload = sfile.getStates();

							try {
								dos.write(respPayload, 0, 3);
							} catch (IOException e) {
								errorCode = R2ClientErrors.R2_INTERNAL_ERROR.getCode();
							}

							if (sfile.getPacketCount() == sfile.getPacketNumber()) {
								// The header is kept unless the frame's file type equals its block
								// size.
								if (sfile.getFileType() == sfile.getBlockSize()) {
									clientInfo = null;
								}

								sfile.setStateA(sfile.getProtocolVersion());				// A
								sfile.setStateB(sfile.getSequence());				// B
								sfile.setStateC((byte) -63);					// C
								respPayload = sfile.toBytes();

								try {
									dos.write(respPayload, 0, 6);
								} catch (IOException e) {
									errorCode = R2ClientErrors.R2_INTERNAL_ERROR.getCode();
								}

								sendErrorResponse(recvBuffer, errorCode);
							}

							adjustDimming(false);
						}
					} else if (sfile.getPacketCount() > 1) {		// included split file
						boolean result = false;

						// The checker records the first packet number and advances only on the
						// next consecutive number. It does not gate processing: every packet's
						// payload is appended in arrival order.
						if (txReqFileSeqChecker == 0) {
							txReqFileSeqChecker = sfile.getPacketNumber();
						} else {
							if (sfile.getPacketNumber() == txReqFileSeqChecker + 1) {
								txReqFileSeqChecker = sfile.getPacketNumber();
							}
						}

						// Each append copies the old buffer and the new payload into a fresh
						// array, e.g. packets of 4000 and 3000 bytes give a 7000-byte buffer. A
						// packet with an empty payload leaves result false and gets the error
						// reply.
						if (sfile.getPayloadLength() > 0) {
							if (fullFileData == null) {
								fullFileData = new byte[sfile.getPayloadLength()];
								System.arraycopy(sfile.getPayload(), 0, fullFileData, 0,
										sfile.getPayloadLength());
							} else {
								byte[] tempFullByteArray = new byte[fullFileData.length];
								System.arraycopy(fullFileData, 0, tempFullByteArray, 0, fullFileData.length);

								fullFileData = new byte[tempFullByteArray.length + sfile.getPayloadLength()];

								System.arraycopy(tempFullByteArray, 0, fullFileData, 0, tempFullByteArray.length);
								System.arraycopy(sfile.getPayload(), 0, fullFileData, tempFullByteArray.length, sfile.getPayloadLength());
							}

							result = true;
						}

						// Every non-empty packet is acknowledged at once with the 3 state bytes
						// ending in 1.
						if (result) {								// RESP_OK
							sfile.setStateA(sfile.getProtocolVersion());			// A
							sfile.setStateB(sfile.getSequence());			// B
							sfile.setStateC((byte) 1);					// C
							byte[] respPayload = sfile.getStates();

							try {
								if (dos != null)
									dos.write(respPayload, 0, 3);
							} catch (IOException e) {
								sendErrorResponse(recvBuffer, R2ClientErrors.R2_INTERNAL_ERROR.getCode());
							}
						} else {									// RESP_ERROR
							sfile.setStateA(sfile.getProtocolVersion());			// A
							sfile.setStateB(sfile.getSequence());			// B
							sfile.setStateC((byte) 2);					// C
							byte[] respPayload = sfile.getStates();
							int errorCode = -1;

							try {
								if (dos != null)
									dos.write(respPayload, 0, 3);
							} catch (IOException e) {
								errorCode = R2ClientErrors.R2_INTERNAL_ERROR.getCode();
							}

							// errorCode stays -1 unless the state write failed, so the error frame
							// usually carries a payload length of 0.
							sendErrorResponse(recvBuffer, errorCode);
						}

						// The last packet is the one whose number equals the packet count. Free
						// space is then checked against the length of the assembled data before it
						// is written.
						if (sfile.getPacketCount() == sfile.getPacketNumber()) {        // last packet
							if (ResourceUpdate.PatchDownloadCallback.hasFreeSpace(fullFileData.length, false)) {
								// 1. File path making process
								String newFilePath = rootPath + "/" +
										((clientInfo.getSubDirLength() > 0) ? clientInfo.getSubDir() : clientInfo.getAppDir()) + "/" +
										clientInfo.getFileName();

								// A path outside the root is only logged and nothing is written;
								// the buffer is still cleared and the -64 reply below is still
								// sent.
								if (!isInsideRoot(newFilePath)) {
									Log.e("R2Client", ">>> txReflectSfileProcess path outside files directory : " + newFilePath);
								}
								// 2. EDIT process
								else if (clientInfo.getAction() == 3) {
									// Same backup scheme as the one-frame edit, but it writes the
									// whole assembled buffer and creates parent directories first.
									File tempFile = new File(newFilePath);
									File tmpOrgFile = null;

									tempFile.getParentFile().mkdirs();

									if (tempFile.exists()) {
										tmpOrgFile = new File(newFilePath + "_");
											tempFile.renameTo(tmpOrgFile);
									}

									FileOutputStream fos = null;
									// write full byte array
									try {
										File file = new File(newFilePath);
										fos = new FileOutputStream(file);
										fos.write(fullFileData);

										if (tmpOrgFile != null && tmpOrgFile.exists()) {
											tmpOrgFile.delete();
										}
									} catch (FileNotFoundException fnfe) {
										if (tmpOrgFile != null && tmpOrgFile.exists()) {
											tmpOrgFile.renameTo(tempFile);
										}
										sendErrorResponse(recvBuffer, R2ClientErrors.R2_FILE_REMOVE_ERROR.getCode());
									} catch (IOException ioe) {
										if (tmpOrgFile != null && tmpOrgFile.exists()) {
											tmpOrgFile.renameTo(tempFile);
										}
										sendErrorResponse(recvBuffer, R2ClientErrors.R2_FILE_REMOVE_ERROR.getCode());
									} finally {
										try {
											if (fos != null)
												fos.close();
										} catch (IOException e) {
										}
									}
								}
								// 3. ADD process
								else if (clientInfo.getAction() == 2) {
									// Creates the file if it is missing, then writes the assembled
									// buffer over it.
									File file = new File(newFilePath);

									if (!file.exists()) {
										file.getParentFile().mkdirs();

										try {
											file.createNewFile();
										} catch (IOException e) {
											sendErrorResponse(recvBuffer, R2ClientErrors.R2_FILE_WRITE_ERROR.getCode());
										}
									}

									FileOutputStream fos = null;
									try {
										fos = new FileOutputStream(file);
										fos.write(fullFileData);
									} catch (FileNotFoundException fnfe) {
										sendErrorResponse(recvBuffer, R2ClientErrors.R2_FILE_WRITE_ERROR.getCode());
									} catch (IOException ioe) {
										sendErrorResponse(recvBuffer, R2ClientErrors.R2_FILE_WRITE_ERROR.getCode());
									} finally {
										try {
											if (fos != null)
												fos.close();
										} catch (IOException e) {
										}
									}
								}

								// initialize
								fullFileData = null;

								// send response
								sfile.setStateA(sfile.getProtocolVersion());				// A
								// Whatever branch ran above, the last packet is answered with a
								// 6-byte reply carrying -64. fullFileData is cleared just before
								// this, so the next split file starts from an empty buffer.
								sfile.setStateB(sfile.getSequence());				// B
								sfile.setStateC((byte) -64);					// C
								byte[] respPayload = sfile.toBytes();

								try {
									if (dos != null)
										dos.write(respPayload, 0, 6);
								} catch (IOException e) {
									sendErrorResponse(recvBuffer, R2ClientErrors.R2_INTERNAL_ERROR.getCode());
								}

								// Dimming screen process
								if (sfile.getFileType() == sfile.getBlockSize()) {
									// When file type equals block size, the header and sequence
									// checker are reset. The overlay is removed only when the
									// current index equals the total, and progress is shown as
									// currentSeq*100/totalSeq with integer division, e.g. 2 of 3
									// gives 66%, while a single file shows 100%.
									clientInfo = null;

									txReqFileSeqChecker = 0;

									if (totalSeq == currentSeq) {
										adjustDimming(false);
									}

									String currentPercent = null;

									if (totalSeq == 1) {
										currentPercent = "100%";
									} else {
										int percent = (currentSeq * 100) / totalSeq;
										currentPercent = percent + "%";
									}

									setLoadingTextView(currentPercent);
								}
							} else {
								// Not enough free space for the assembled file: a 6-byte reply
								// with -63 is sent, then error code 202, and sequence tracking and
								// dimming are reset.
								sfile.setStateA(sfile.getProtocolVersion());				// A
								sfile.setStateB(sfile.getSequence());				// B
								sfile.setStateC((byte) -63);
								byte[] respPayload = sfile.toBytes();

								try {
									if (dos != null)
										dos.write(respPayload, 0, 6);
								} catch (IOException e) {
									sendErrorResponse(recvBuffer, R2ClientErrors.R2_INTERNAL_ERROR.getCode());
								}

								sendErrorResponse(recvBuffer, 202);

								txReqFileSeqChecker = 0;

								adjustDimming(false);
							}
						}
					} else {
						// A packet count below 1 is rejected with a 6-byte reply carrying -63 and
						// error code 104.
						sfile.setStateA(sfile.getProtocolVersion());				// A
						sfile.setStateB(sfile.getSequence());				// B
						sfile.setStateC((byte) -63);					// C
						byte[] respPayload = sfile.toBytes();

						try {
							if (dos != null)
								dos.write(respPayload, 0, 6);
						} catch (IOException e) {
							sendErrorResponse(recvBuffer, R2ClientErrors.R2_INTERNAL_ERROR.getCode());
						}

						sendErrorResponse(recvBuffer, 104);

						adjustDimming(false);
					}
				}
			} else {
				// With no pending reflect request the frame is dropped without any reply.
				R2DeviceEngineStatus.isBusy = false;
			}
		} else {
			// While busy, the frame is parsed as a reflect header only to echo its version,
			// sequence and command in a 5-byte reply whose last byte is 16.
			LoadingOverlay rprInfo = new LoadingOverlay(recvBuffer);

			rprInfo.setKeyA(rprInfo.getProtocolVersion());
			rprInfo.setKeyB(rprInfo.getSequence());
			rprInfo.setKeyC((byte) -64);
			rprInfo.setKeyD(rprInfo.getCommand());
			rprInfo.setKeyE((byte) 16);

			byte[] respPayload = rprInfo.getKeys();

			try {
				if (dos != null) {
					dos.write(respPayload, 0, 5);
					dos.flush();
				}
				Log.e("R2Client", ">>> reqReflectResponse RESP_OK but busy at " + (clientInfo != null ? clientInfo.getFileName() : null));
			} catch (IOException e) {
				Log.e("R2Client", ">>> reqReflectResponse dos.write error (busy) : ", e);
			}
		}

		// The update time is recorded after every file-data frame, whether or not it was written.
		R2DeviceEngineStatus.setUpdateTime(mxp);

	}

	/**
	 * Synchronized so that concurrent calls do not interleave their closing. Streams are flushed
	 * and closed and the socket is half-closed, and then the client and server sockets are closed
	 * in finally even if an earlier step threw. Closing the server socket makes a blocked accept
	 * in run throw a SocketException.
	 */
	public synchronized void stop() {
		this.isStopped = true;
		try {
			if (dos != null) {
				dos.flush();
				dos.close();
			}

			if (input != null)
				input.close();

			if (output != null) {
				output.flush();
				output.close();
			}

			if (clientSocket != null) {
				clientSocket.shutdownInput();
				clientSocket.shutdownOutput();
			}
		} catch (IOException e) {
		} finally {
			try {
				if (clientSocket != null)
					clientSocket.close();

				if (serverSocket != null)
					serverSocket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Binding to the loopback address means only processes on the same device can connect. If
	 * binding fails, closeServerSocket is called and serverSocket normally stays null, which makes
	 * run leave its loop.
	 */
	private void openServerSocket() {
		try {
			if (serverSocket != null) {
				serverSocket = null;
				serverSocket = new ServerSocket(this.SERVER_PORT, 50, InetAddress.getLoopbackAddress());
			} else {
				serverSocket = new ServerSocket(this.SERVER_PORT, 50, InetAddress.getLoopbackAddress());
			}
		} catch (IOException e) {
			closeServerSocket();
		}
	}

	/**
	 * If a server socket exists, it is closed and, once closed, restart reopens it by running the
	 * server again; a failing close is retried without limit. With no server socket it returns at
	 * once.
	 */
	private void closeServerSocket() {
		for (; ; ) {
			try {
				if (serverSocket != null) {
					serverSocket.close();

					if (serverSocket.isClosed()) {
						restart();		//server 를 다시 오픈 한다.
					}
				}
				break;
			} catch (IOException e) {
				continue;
			}
		}
	}

	/**
	 * Clears all connection state and calls run directly, so the server restarts on the calling
	 * thread and not on a new one; each restart adds a nested run call.
	 */
	public void restart() {
		serverSocket = null;
		this.runningThread = null;
		this.clientSocket = null;
		this.input = null;
		this.output = null;
		this.dos = null;
		this.commBuffer = null;
		run();
	}

	/**
	 * Builds the app-info reply in a zero-filled 4096-byte scratch buffer. Byte 0 is 17, byte 1
	 * echoes the request sequence, byte 2 is -64, byte 3 echoes the command and byte 4 is result
	 * 0; then come a 2-byte big-endian length with the package name bytes, and a 2-byte length
	 * with the app label bytes. Example: package "a.b" and label "App" give 5+2+3+2+3 = 15 bytes.
	 */
	private void appInfoResponse(byte[] request) {
		byte[] rst = new byte[bufferSize];
		rst[0] = 17;						// A
		rst[1] = request[1];			// B
		rst[2] = -64;						// C
		rst[3] = request[2];  			// D

		//응답 결과 코드. - 응답 코드를 보면 상태를 알 수 있습니다.
		rst[4] = 0;// to "0". result code

		//app_name
		byte[] temp = ByteBuffer.allocate(2).putShort((short) this.mxp.getPackageName().getBytes().length).array();

		// ByteBuffer writes the short big-endian, so a 3-byte name gives 0x00 then 0x03.
		rst[5] = temp[0];   // 2byte
		rst[6] = temp[1];

		int packageNamePos = 7;
		// Zero bytes in the name are skipped while copying, so the written bytes can be fewer than
		// the announced length.
		for (byte b : this.mxp.getPackageName().getBytes()) {
			if (b != 0x00) {
				rst[packageNamePos] = b;
				packageNamePos++;
			}
		}

		//app label
		temp = ByteBuffer.allocate(2).putShort((short) this.mxp.getString(this.mxp.getApplicationInfo().labelRes).getBytes().length).array();

		rst[packageNamePos] = temp[0];   // 2byte
		packageNamePos++;
		rst[packageNamePos] = temp[1];
		packageNamePos++;

		int appLabelPos = packageNamePos;

		for (byte b : this.mxp.getString(this.mxp.getApplicationInfo().labelRes).getBytes()) {
			if (b != 0x00) {
				rst[appLabelPos] = b;
				appLabelPos++;
			}
		}

		// The scratch buffer is zero past the written bytes, so this scan stops at its first index
		// and leaves the reply length unchanged.
		for (int i = appLabelPos; i < rst.length; i++) {
			if (rst[i] == 0x00) {
				appLabelPos = i;
				break;
			}
		}

		byte[] resultBytes = new byte[appLabelPos];
		System.arraycopy(rst, 0, resultBytes, 0, appLabelPos);

		try {
			dos.write(resultBytes, 0, resultBytes.length);
			dos.flush();
		} catch (IOException e) {
			Log.e("R2Client", ">>> appInfoResponse dos.write error : ", e);
		}
	}

	/**
	 * Same layout as the app-info reply, but the second string is the device model recorded in the
	 * constructor, and the stream is not flushed afterwards.
	 */
	private void appStatusResponse(byte[] request) {
		byte[] rst = new byte[this.bufferSize];
		rst[0] = 17;						// A
		rst[1] = request[1];			// B
		rst[2] = -64;						// C
		rst[3] = request[2];  			// D

		//응답 결과 코드. - 응답 코드를 보면 상태를 알 수 있습니다.
		rst[4] = 0;// to "0". result code

		//app_name
		byte[] temp = ByteBuffer.allocate(2).putShort((short) this.mxp.getPackageName().getBytes().length).array();

		rst[5] = temp[0];   // 2byte
		rst[6] = temp[1];

		int packageNamePos = 7;
		for (byte b : this.mxp.getPackageName().getBytes()) {
			if (b != 0x00) {
				rst[packageNamePos] = b;
				packageNamePos++;
			}
		}

		//device model
		temp = ByteBuffer.allocate(2).putShort((short) this.deviceModel.getBytes().length).array();

		rst[packageNamePos] = temp[0];   // 2byte
		packageNamePos++;
		rst[packageNamePos] = temp[1];
		packageNamePos++;

		int appLabelPos = packageNamePos;

		for (byte b : deviceModel.getBytes()) {
			if (b != 0x00) {
				rst[appLabelPos] = b;
				appLabelPos++;
			}
		}

		for (int i = appLabelPos; i < rst.length; i++) {
			if (rst[i] == 0x00) {
				appLabelPos = i;
				break;
			}
		}

		byte[] resultBytes = new byte[appLabelPos];
		System.arraycopy(rst, 0, resultBytes, 0, appLabelPos);

		try {
			dos.write(resultBytes, 0, resultBytes.length);
		} catch (IOException e) {
			Log.e("R2Client", ">>> appStatusResponse dos.write error : ", e);
		}
	}

	/**
	 * When not busy, parses the request into clientInfo, dims the screen and shows the starting
	 * progress (0% for a single file, otherwise index*100/count, e.g. index 1 of 4 gives 25%). A
	 * delete or a zero-size file is completed here; for any other file only an acknowledgment is
	 * sent and the content follows as file-data frames. When busy, it sends a reply whose last
	 * byte is 16 and removes the overlay.
	 */
	private void reqReflectResponse(byte[] recvBytes) {
		if (!R2DeviceEngineStatus.isBusy) {
			clientInfo = new LoadingOverlay(recvBytes);

			adjustDimming(true);

			int remainsData = 0;
			if (clientInfo != null) {
				totalSeq = clientInfo.getFileCount();
				currentSeq = clientInfo.getFileIndex();
			}

			String currentPercent = null;

			if (totalSeq == 1) {
				currentPercent = "0%";
			} else {
				int percent = (currentSeq * 100) / totalSeq;

				currentPercent = percent + "%";
			}

			setLoadingTextView(currentPercent);

			// Bytes after this request's header are parsed as further frames before this request
			// is answered. Because clientInfo is already set, a file-data frame that arrived in
			// the same read is written using this header.
			if (recvBytes.length > clientInfo.getNextOffset()) {
				remainsData = recvBytes.length - clientInfo.getNextOffset();

				byte[] remains = new byte[remainsData];
				System.arraycopy(recvBytes, clientInfo.getNextOffset(), remains, 0, remainsData);

				parseRequest(remains);
			}

			if (clientInfo.getProtocolVersion() != 0 && clientInfo.getCommand() != 0) {
				if (clientInfo.getAction() == 1) {
					// Delete happens only when the file exists and lies under the root; the 5-byte
					// success reply is sent either way.
					File file = new File(rootPath + "/" +
							((clientInfo.getSubDirLength() > 0) ? clientInfo.getSubDir() : clientInfo.getAppDir()) + "/" +
							clientInfo.getFileName());
					if (file.exists() && isInsideRoot(file.getPath())) {
						file.delete();
					}

					clientInfo.setKeyA(clientInfo.getProtocolVersion());
					clientInfo.setKeyB(clientInfo.getSequence());
					clientInfo.setKeyC((byte) -64);
					clientInfo.setKeyD(clientInfo.getCommand());
					clientInfo.setKeyE((byte) 0);

					byte[] respPayload = clientInfo.getKeys();

					try {
						if (dos != null) {
							dos.write(respPayload, 0, 5);
							dos.flush();
						}
					} catch (IOException e) {
						Log.e("R2Client", ">>> reqReflectResponse REMOVE dos.write error : ", e);
					}

					// The overlay is removed after a single-file batch or when the last index of
					// the batch is reached.
					if (clientInfo.getFileCount() == 1 || clientInfo.getFileIndex() == clientInfo.getFileCount()) {
						adjustDimming(false);
					}
				} else {
					// A zero-size file has no file-data frames, so it is created or emptied here
					// and acknowledged right away.
					if (clientInfo.getFileSize() == 0) {	// zero-length file
						File file = new File(rootPath + "/" +
								((clientInfo.getSubDirLength() > 0) ? clientInfo.getSubDir() : clientInfo.getAppDir()) + "/" +
								clientInfo.getFileName());

						if (!isInsideRoot(file.getPath())) {
							Log.e("R2Client", ">>> reqReflectResponse path outside files directory : " + file.getPath());
						} else if (clientInfo.getAction() == 2) {
							try {
								file.getParentFile().mkdirs();
								file.createNewFile();
							} catch (IOException e) {
								Log.e("R2Client", ">>> reqReflectResponse clientInfo.getFILE_SIZE() ==  0 file ADD error : ", e);
							}
						} else if (clientInfo.getAction() == 3) {
							// Editing an existing file to zero size renames it to a "_" backup,
							// creates a new empty file at the same path and deletes the backup,
							// leaving an empty file.
							if (file.exists()) {
								File tmpFile = new File(file + "_");

								file.renameTo(tmpFile);

								File removeFile = new File(rootPath + "/" +
										((clientInfo.getSubDirLength() > 0) ? clientInfo.getSubDir() : clientInfo.getAppDir()) + "/" +
										clientInfo.getFileName());

								try {
									removeFile.getParentFile().mkdirs();
									removeFile.createNewFile();
								} catch (IOException e) {
									Log.e("R2Client", ">>> reqReflectResponse clientInfo.getFILE_SIZE() ==  0 file EDIT error : ", e);
								}

								tmpFile.delete();
							} else {
								file.getParentFile().mkdirs();
								try {
									file.createNewFile();
								} catch (IOException e) {
									Log.e("R2Client", ">>> reqReflectResponse clientInfo.getFILE_SIZE() ==  0 file EDIT but create error : ", e);
								}
							}
						}

						clientInfo.setKeyA(clientInfo.getProtocolVersion());
						clientInfo.setKeyB(clientInfo.getSequence());
						clientInfo.setKeyC((byte) -64);
						clientInfo.setKeyD(clientInfo.getCommand());
						clientInfo.setKeyE((byte) 0);

						byte[] respPayload = clientInfo.getKeys();

						try {
							if (dos != null) {
								dos.write(respPayload, 0, 5);
								dos.flush();
							}
						} catch (IOException e) {
							Log.e("R2Client", ">>> reqReflectResponse else REMOVE dos.write error : ", e);
						}

						if (clientInfo.getFileCount() == 1 || clientInfo.getFileIndex() == clientInfo.getFileCount()) {
							adjustDimming(false);
						}
					} else {
						// Non-empty files are only acknowledged here; txReflectSfileProcess writes
						// them using clientInfo when their data frames arrive.
						clientInfo.setKeyA(clientInfo.getProtocolVersion());
						clientInfo.setKeyB(clientInfo.getSequence());
						clientInfo.setKeyC((byte) -64);
						clientInfo.setKeyD(clientInfo.getCommand());
						clientInfo.setKeyE((byte) 0);

						byte[] respPayload = clientInfo.getKeys();

						try {
							if (dos != null) {
								dos.write(respPayload, 0, 5);
								dos.flush();
							}
						} catch (IOException e) {
							Log.e("R2Client", ">>> reqReflectResponse else REMOVE dos.write error : ", e);
						}
					}
				}
			} else {
				// A zero protocol version or command makes the header invalid, and it is answered
				// with a 5-byte reply carrying -63.
				clientInfo.setKeyA(clientInfo.getProtocolVersion());
				clientInfo.setKeyB(clientInfo.getSequence());
				clientInfo.setKeyC((byte) -63);
				clientInfo.setKeyD(clientInfo.getCommand());
				clientInfo.setKeyE((byte) 0);

				byte[] respPayload = clientInfo.getKeys();

				try {
					if (dos != null) {
						dos.write(respPayload, 0, 5);
						dos.flush();
					}
					Log.e("R2Client", ">>> reqReflectResponse RESP_ERROR at " + clientInfo.getFileName());
				} catch (IOException e) {

				}

				// The code names the first zero field: version 0 gives 101; otherwise the command
				// is zero, and a zero sequence gives 102, else 103.
				int errorCode = 0;
				if (clientInfo.getProtocolVersion() == 0) {
					errorCode = 101;
				} else if (clientInfo.getSequence() == 0) {
					errorCode = 102;
				} else if (clientInfo.getCommand() == 0) {
					errorCode = 103;
				}

				sendErrorResponse(recvBytes, errorCode);

				adjustDimming(false);
			}
		} else {
			LoadingOverlay rprInfo = new LoadingOverlay(recvBytes);

			rprInfo.setKeyA(rprInfo.getProtocolVersion());
			rprInfo.setKeyB(rprInfo.getSequence());
			rprInfo.setKeyC((byte) -64);
			rprInfo.setKeyD(rprInfo.getCommand());
			rprInfo.setKeyE((byte) 16);

			byte[] respPayload = rprInfo.getKeys();

			try {
				if (dos != null) {
					dos.write(respPayload, 0, 5);
					dos.flush();
				}
			} catch (IOException e) {
				Log.e("R2Client", ">>> reqReflectResponse dos.write error (busy) : ", e);
			}

			adjustDimming(false);
		}

		R2DeviceEngineStatus.setUpdateTime(mxp);
	}

	/**
	 * Text views may only be changed on the UI thread. loadingTextView is the one made by the
	 * latest popup build, so updates after a rebuild go to the new view.
	 */
	private void setLoadingTextView(final String currentPercent) {
		mxp.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadingTextView.setText(currentPercent);
			}
		});
	}

	/**
	 * Answers with 4 bytes echoing version, sequence and command with -64 in the third byte, then
	 * drops the pending header and any partial split file. If the screen is dimmed and no dialog
	 * is open, it shows the cancel dialog, which sets busy until it is dismissed.
	 */
	private void cancelReflectProcess(byte[] recvBytes) {
		DimmingController cancelInfo = new DimmingController(recvBytes);

		cancelInfo.setFlagA(cancelInfo.getProtocolVersion());
		cancelInfo.setFlagB(cancelInfo.getSequence());
		cancelInfo.setFlagC((byte) -64);
		cancelInfo.setFlagD(cancelInfo.getCommand());

		byte[] respPayload = cancelInfo.toBytes();

		try {
			dos.write(respPayload, 0, 4);
			dos.flush();
		} catch (IOException e) {
			Log.e("R2Client", ">>> cancelReflectProcess dos.write error (resp retry) : ", e);
		}

		clientInfo = null;
		fullFileData = null;

		if (!R2DeviceEngineStatus.isBusy) {
			if (R2DeviceEngineStatus.dimmingOn) {
				String errMsg = "Error Code : " + R2ClientErrors.R2_CANCEL_ERROR.getCode();
				errMsg += "\n";
				errMsg += R2ClientErrors.R2_CANCEL_ERROR.getMessage();

				showAlertDialogOnError(errMsg);
			}
		}
	}

	/**
	 * Echoes the received frame with its payload-length field replaced by the error code, with -1
	 * mapped to 0, and sends all of it. It returns false only when the write throws, including
	 * true when there is no stream. It always shows a dialog that sets isBusy, so file frames are
	 * refused until the user taps OK. Codes outside the known list, e.g. 202, show only "Error
	 * Code : 202".
	 */
	private boolean sendErrorResponse(byte[] recvBuffer, int errorCode) {
		boolean returnValue = false;
		CommandFrame recvCmdFrame = new CommandFrame(recvBuffer);

		recvCmdFrame.setPayloadLength(errorCode == -1 ? 0 : errorCode);

		byte[] respPayload = recvCmdFrame.toBytes();

		try {
			if (dos != null) {
				dos.write(respPayload, 0, respPayload.length);
				dos.flush();
			}
			returnValue = true;
		} catch (IOException e) {

		}

		String errMsg = "Error Code : " + errorCode;

		if (errorCode == R2ClientErrors.R2_COMMAND_ERROR.getCode()) {
			errMsg += "\n";
			errMsg += R2ClientErrors.R2_COMMAND_ERROR.getMessage();
		} else if (errorCode == R2ClientErrors.R2_FILE_REMOVE_ERROR.getCode()) {
			errMsg += "\n";
			errMsg += R2ClientErrors.R2_FILE_REMOVE_ERROR.getMessage();
		} else if (errorCode == R2ClientErrors.R2_FILE_WRITE_ERROR.getCode()) {
			errMsg += "\n";
			errMsg += R2ClientErrors.R2_FILE_WRITE_ERROR.getMessage();
		} else if (errorCode == R2ClientErrors.R2_PROTOCOL_ERROR.getCode()) {
			errMsg += "\n";
			errMsg += R2ClientErrors.R2_PROTOCOL_ERROR.getMessage();
		} else if (errorCode == R2ClientErrors.R2_INTERNAL_ERROR.getCode()) {
			errMsg += "\n";
			errMsg += R2ClientErrors.R2_INTERNAL_ERROR.getMessage();
		}

		showAlertDialogOnError(errMsg);

		return returnValue;
	}

	/**
	 * Sets the shared dimming flag at once, then updates the window on the UI thread. Dimming on
	 * shows the loading popup and makes the window ignore touches; dimming off dismisses the
	 * popup, accepts touches again and closes the debug popup. Window alpha changes only when the
	 * debug popup is not showing, because otherwise it is already dimmed through
	 * adjustDimmingOnly.
	 */
	public void adjustDimming(boolean showDimming) {
		R2DeviceEngineStatus.setDimmingOn(showDimming);

		mxp.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WindowManager.LayoutParams lp = mxp.getWindow().getAttributes();

				// getPopup is used on the next line, so the debug popup is built first if it does
				// not exist yet.
				if (DebugPopup.getPopup() == null) {
					DebugPopup.buildPopup(mxp);
				}
				if (DebugPopup.getPopup().isShowing()) {
					if (R2DeviceEngineStatus.dimmingOn) {
						if (pwLoading == null) {
							initializeLoadingPopupWindow();
						}

						if (!pwLoading.isShowing()) {
							// Showing is posted to the target view so that it runs after the
							// current UI work. The popup is placed at the top of the focused view,
							// or at the top of the target view's first child when nothing has
							// focus.
							R2DeviceEngineStatus.targetView.post(new Runnable() {
								@Override
								public void run() {
									if (pwLoading == null) {
										return;		// dimming was turned off before this ran
									}
									if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
										if (mxp.getCurrentFocus() != null) {
											pwLoading.showAtLocation(pwLoading.getContentView(), Gravity.CENTER_HORIZONTAL, 0, mxp.getCurrentFocus().getTop());
										} else {
											pwLoading.showAtLocation(pwLoading.getContentView(), Gravity.CENTER_HORIZONTAL, 0, ((ViewGroup)R2DeviceEngineStatus.targetView).getChildAt(0).getTop());
										}
									} else {
										pwLoading.showAtLocation(pwLoading.getContentView(), Gravity.CENTER_HORIZONTAL, 0, mxp.getCurrentFocus().getTop());
									}
								}
							});
						}

						// FLAG_NOT_TOUCHABLE keeps the user from working in the app while files
						// are being changed.
						mxp.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
					} else {
						if (pwLoading != null) {
							pwLoading.dismiss();
							// Setting this to null makes the next dimming call build a new popup,
							// and with it a new progress text view.
							pwLoading = null;
						}
						mxp.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

						if(DebugPopup.getPopup() != null && DebugPopup.getPopup().isShowing()) {
							DebugPopup.dismissPopup();
							adjustDimmingOnly(false);
						}
					}
				} else {
					if (R2DeviceEngineStatus.dimmingOn) {
						if (pwLoading == null) {
							initializeLoadingPopupWindow();
						}

						// Window alpha 0.5 dims the whole activity behind the loading popup; 1
						// restores it. The value takes effect only when setAttributes is called
						// below.
						lp.alpha = 0.5f;
						if (!pwLoading.isShowing()) {
							R2DeviceEngineStatus.targetView.post(new Runnable() {
								@Override
								public void run() {
									if (pwLoading == null) {
										return;		// dimming was turned off before this ran
									}
									if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
										if (mxp.getCurrentFocus() != null) {
											pwLoading.showAtLocation(pwLoading.getContentView(), Gravity.CENTER_HORIZONTAL, 0, mxp.getCurrentFocus().getTop());
										} else {
											pwLoading.showAtLocation(pwLoading.getContentView(), Gravity.CENTER_HORIZONTAL, 0, ((ViewGroup)R2DeviceEngineStatus.targetView).getChildAt(0).getTop());
										}
									} else {
										pwLoading.showAtLocation(pwLoading.getContentView(), Gravity.CENTER_HORIZONTAL, 0, mxp.getCurrentFocus().getTop());
									}
								}
							});
						}

						mxp.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
					} else {
						lp.alpha = 1f;
						if (pwLoading != null) {
							pwLoading.dismiss();
							pwLoading = null;
						}

						mxp.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

						if(DebugPopup.getPopup() != null && DebugPopup.getPopup().isShowing()) {
							DebugPopup.dismissPopup();
							adjustDimmingOnly(false);
						}
					}
					mxp.getWindow().setAttributes(lp);
				}
			}
		});

		R2DeviceEngineStatus.setUpdateTime(mxp);

	}

	/**
	 * Changes only the window alpha for the debug popup gestures, e.g. true gives 0.5 and false
	 * gives 1. It does nothing while reflect dimming is active, so a gesture cannot brighten the
	 * screen during a transfer.
	 */
	final void adjustDimmingOnly(final boolean showDimming) {

		if (!R2DeviceEngineStatus.dimmingOn) {
			mxp.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					WindowManager.LayoutParams lp = mxp.getWindow().getAttributes();

					if (showDimming) {
						lp.alpha = 0.5f;
					} else {
						lp.alpha = 1f;
					}
					mxp.getWindow().setAttributes(lp);
				}
			});
		}
	}

	/**
	 * isBusy is set before the dialog is posted, so handlers refuse file frames at once. Tapping
	 * OK removes the overlay, resets header and progress state, and clears busy.
	 */
	private void showAlertDialogOnError(final String errMessage) {
		R2DeviceEngineStatus.isBusy = true;

		mxp.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog alertDialog = new AlertDialog.Builder(mxp.getContext(), android.R.style.Theme_Holo_Light_Dialog).create();
				alertDialog.setTitle("Communication Error");
				alertDialog.setMessage(errMessage);
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int which) {
								dialog.cancel();
								adjustDimming(false);
								clientInfo = null;
								txReqFileSeqChecker = 0;
								totalSeq = 0;
								currentSeq = 0;
								R2DeviceEngineStatus.isBusy = false;
							}
						});
				if (alertDialog != null && !alertDialog.isShowing()) {
					alertDialog.show();
				}
			}
		});
	}

	/**
	 * Same as the plain error dialog, but OK also restores window alpha and relaunches the R2
	 * client through mxp after a lost connection.
	 */
	public void showAlertDialogOnErrorUSB(final String errMessage) {
		R2DeviceEngineStatus.setIsBusy(true);

		mxp.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog alertDialog = new AlertDialog.Builder(mxp.getContext(), android.R.style.Theme_Holo_Light_Dialog).create();
				alertDialog.setTitle("Communication Error");
				alertDialog.setMessage(errMessage);
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int which) {
								dialog.cancel();
								adjustDimming(false);
								clientInfo = null;
								txReqFileSeqChecker = 0;
								totalSeq = 0;
								currentSeq = 0;
								R2DeviceEngineStatus.isBusy = false;
								adjustDimmingOnly(false);
								mxp.runR2Client();
							}
						});
				if (alertDialog != null && !alertDialog.isShowing()) {
					alertDialog.show();
				}
			}
		});
	}

	/**
	 * Builds the loading popup only when none exists: a full-screen vertical layout with a
	 * rotating "refresh" drawable, a fixed label and the progress text view. The rotation goes
	 * from 350 to 0 degrees around the image center every 800 ms, repeats without end and runs at
	 * constant speed.
	 */
	final void initializeLoadingPopupWindow() {
		if (pwLoading == null) {
			LinearLayout loadingLinearLayout = new LinearLayout(mxp.getContext());
			LinearLayout.LayoutParams matchParentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			loadingLinearLayout.setGravity(Gravity.CENTER);
			loadingLinearLayout.setOrientation(LinearLayout.VERTICAL);
			loadingLinearLayout.setLayoutParams(matchParentParams);

			LinearLayout.LayoutParams wrapContentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			final ImageView ivLoading = new ImageView(mxp.getContext());
			ivLoading.setImageDrawable(mxp.getResources().getDrawable(mxp.getContext().getResources().getIdentifier("refresh","drawable", mxp.getContext().getPackageName())));

			final RotateAnimation rotate = new RotateAnimation(350, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rotate.setDuration(800);
			rotate.setRepeatCount(Animation.INFINITE);
			rotate.setInterpolator(new LinearInterpolator());

			ivLoading.setDrawingCacheEnabled(true);
			// restart the rotation whenever the layout changes
			if (Build.VERSION.SDK_INT > 10) {
				ivLoading.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

					@Override
					public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
						rotate.reset();
						ivLoading.startAnimation(rotate);
					}
				});
			}

			ivLoading.startAnimation(rotate);

			loadingLinearLayout.addView(ivLoading);

			LinearLayout.LayoutParams textLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			TextView nameLoadingTextView = new TextView(mxp.getContext());
			nameLoadingTextView.setGravity(Gravity.CENTER);
			nameLoadingTextView.setLayoutParams(textLayoutParam);

			nameLoadingTextView.setText("Reflecting Project Changes");
			loadingLinearLayout.addView(nameLoadingTextView);

			loadingTextView = new TextView(mxp.getContext());
			loadingTextView.setGravity(Gravity.CENTER);
			loadingTextView.setLayoutParams(wrapContentParams);

			loadingLinearLayout.addView(loadingTextView);

			pwLoading = new PopupWindow(loadingLinearLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}

	/**
	 * Moves the status target view to the given web view and installs the same swipe and touch
	 * handling as the constructor; a null web view is ignored. adjustDimming later posts to this
	 * view and casts it to ViewGroup.
	 */
	public void setDebugViewTouchListener(MXPWebView webview) {
		if(webview != null) {
			R2DeviceEngineStatus.setTargetView(webview);
			R2DeviceEngineStatus.targetView.setOnTouchListener(new GestureTouchListener(mxp) {
				@Override
				public void onSwipeLeft() {
					DebugPopup.buildPopup(mxp);
					DebugPopup.showPopup();
					adjustDimmingOnly(true);
				}

				@Override
				public void onSwipeRight() {
					DebugPopup.dismissPopup();
					adjustDimmingOnly(false);
				}

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (DebugPopup.getPopup() != null && DebugPopup.getPopup().isShowing()) {
						DebugPopup.dismissPopup();
						adjustDimmingOnly(false);
					}

					return super.onTouch(v, event);
				}
			});
		}
	}
}
