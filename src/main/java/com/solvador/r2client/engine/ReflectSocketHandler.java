/*
 * Serves one TCP connection from an R2 client on its own thread: it reads raw chunks, dispatches
 * each one on the command byte at offset 2, and writes binary replies through a single
 * DataOutputStream. run() passes each chunk to parseRequest. parseRequest answers app status and
 * app info queries directly, stores a reflect request's target in clientInfo, and reassembles
 * file-data packets split across reads before handing them to handleSfileTransfer. A reflect
 * request must come first, because handleSfileTransfer works on the stored target and drops
 * packets when none is stored. Multi-part data accumulates in multiData until the last part, then
 * is written to a path that resolveTargetPath keeps under baseDir.
 */
package com.solvador.r2client.engine;

import android.util.Log;

import com.solvador.command.MXPBaseActivity;
import com.solvador.command.resourceUpdate.ResourceUpdate;
import com.solvador.r2client.frame.CommandFrame;
import com.solvador.r2client.frame.PacketHeader;
import com.solvador.r2client.frame.SfileInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

// ═══════════════════════════════════════════════════════════════════
//  ReflectSocketHandler
// ═══════════════════════════════════════════════════════════════════
//
//  R2 클라이언트의 TCP 연결을 처리하는 스레드.
//
//  ─── 수신 프로토콜 처리 ───
//  R2 클라이언트로부터 다음 프로토콜을 수신·처리한다:
//    - TX_REFLECT_APP_STATUS (0x21): 어플리케이션 상태 응답
//    - TX_REFLECT_APP_INFO   (0x22): 어플리케이션 정보 응답
//    - TX_REFLECT_REQ (0x31): 반영파일 정보 전송 요청
//    - TX_REFLECT_SFILE (0x41): 반영 파일 데이터 수신
//    - TX_REFLECT_CANCEL_REQ (0x32): 반영 과정 취소
//  각 프로토콜별 상태 필드(clientInfo, transferBusy 등)를 직접 관리한다.
//
//  ─── R2 응답 전송 ───
//  R2로 전송하는 응답 데이터(ACK, NACK, COMPLETE, BUSY_RETRY 등)는
//  Socket의 output stream에 write한다.
//
// ═══════════════════════════════════════════════════════════════════
public final class ReflectSocketHandler extends Thread {

    // ===============================================
    //  필드
    // ===============================================

    // 소켓 / 스트림
    private Socket socket;
    /**
     * Taken from the socket in the constructor. run() reads chunks from it, and the 0x41 branch of
     * parseRequest reads from it again to finish a split frame; both reads happen on this thread.
     */
    private InputStream inputStream;
    /**
     * Kept only so closeResources can drop the reference; every reply goes through dataOut, which
     * wraps this stream.
     */
    private OutputStream outputStream;
    /**
     * Every reply is written with an explicit length and flushed at once. A write whose length
     * exceeds the source array throws IndexOutOfBoundsException, so the frame objects must return
     * at least the 3, 4, 5, 6 or 17 bytes asked of them.
     */
    private DataOutputStream dataOut;       // R2로 응답 전송용

    // 버퍼
    private ByteArrayOutputStream pendingBuffer; // 나뉘어 수신된 패킷 조립용
    /**
     * Sets both the most bytes one read can return and the size of the zero-filled scratch arrays
     * that app status and app info replies are built in. A reply longer than 8192 bytes would
     * index past the end of that array and throw.
     */
    private int bufferSize = 8192;       // 읽기 버퍼 크기
    /**
     * Allocated once in run() and reused for every read, including the extra read during 0x41
     * reassembly. Its contents are valid only up to the count the latest read returned.
     */
    private byte[] readBuffer;
    /**
     * Replaced on every read, so its length always equals the received byte count; the frame
     * length checks in the 0x41 branch rely on data.length meaning exactly that.
     */
    private byte[] chunkBuffer;          // 실제 읽힌 길이만큼 복사한 데이터

    // 액티비티 / 경로
    private MXPBaseActivity activity;
    /**
     * Static, so every handler shares one value. Each constructor overwrites it, and
     * handleSfileTransfer assigns it again before building paths, always from the activity's files
     * directory.
     */
    private static File baseDir;                // 파일 저장 기본 경로

    // TX_REFLECT_REQ 수신 후 저장되는 요청 정보
    private LoadingOverlay clientInfo;

    // 트랜전송 상태 관리
    private boolean transferBusy = false;   // 트랜전송 중 여부
    /**
     * Set by the first part of a multi-part transfer to that part's number, then advanced only
     * when a part's number is exactly one higher. It is reset to 0 on the 0x32 cancel, after a
     * failed final write, and when a completed transfer clears its state.
     */
    private int lastMultiSeq = 0;             // 분할 전송 마지막 시퀀스
    /**
     * Counts reflect requests answered with the busy reply since the last accepted one; it is sent
     * to the client in the retry header and restarts at 0 when a request is accepted.
     */
    private byte busyCount = 0;           // BUSY_RETRY 응답 횟수

    // 분할 전송 데이터 누적 버퍼
    private byte[] multiData = null;

    // ===============================================
    //  생성자
    // ===============================================
    private ReflectSocketHandler(Socket socket, MXPBaseActivity activity) throws IOException {
        // The three stream fields are derived from this socket, so closing the socket in
        // closeResources or run() also ends them; getInputStream throws IOException, passed on to
        // the caller, when the socket is closed or not connected.
        this.socket = socket;
        this.inputStream = socket.getInputStream();
        this.outputStream = socket.getOutputStream();
        this.dataOut = new DataOutputStream(outputStream);
        this.activity = activity;

        // A File with an empty child name points at the files directory itself; because baseDir is
        // static, each new connection also resets it for handlers already running.
        setBaseDir(new File(this.activity.getFilesDir(), ""));
    }

    /**
     * Synchronized on the class, so constructors running at the same time assign baseDir one after
     * the other.
     */
    private static synchronized void setBaseDir(File file) {
        baseDir = file;
    }

    // ===============================================
    //  Thread.run() — 소켓 수신 루프
    // ===============================================
    @Override
    public final void run() {
        // Any exception from reading or parsing ends the connection: the catch closes the socket
        // and the thread finishes.
        try {
            /*
             * TCP 수신 루프
             * bufferSize(8192) 단위로 읽되, 읽힌 데이터 길이 만큼만 chunkBuffer로 복사하여 처리
             */
            readBuffer = new byte[bufferSize]; // 재사용할 고정 버퍼
            // The outer loop stops the thread once serverRunFlag is false, but it re-checks the
            // flag only after the inner loop breaks.
            while(R2DeviceEngineStatus.serverRunFlag) {
                while (true) {
                    // With an 8192-byte buffer, read() blocks until it returns at least one byte
                    // or -1 at end of stream, so a zero count does not occur. Each chunk is
                    // handled fully, including any follow-up reads, before the next read.
                    int bytesRead = this.inputStream.read(readBuffer);
                    if (bytesRead > 0 && R2DeviceEngineStatus.serverRunFlag) {
                        // Copies just the bytes read, so a 300-byte read yields a 300-byte array
                        // and parseRequest can treat data.length as the received size.
                        chunkBuffer = new byte[bytesRead];
                        System.arraycopy(readBuffer, 0, chunkBuffer, 0, bytesRead);
                        parseRequest(chunkBuffer);
                    } else if (bytesRead < 0) {
                        // the peer closed the connection
                        closeResources();
                        // Returns without checking serverRunFlag again, since the streams are
                        // closed and the fields are now null.
                        return;
                    } else {
                        // Reached when data arrives after serverRunFlag went false; that data is
                        // discarded, and the outer loop then exits without calling closeResources.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try{
                // Only the socket is closed on this path, which also closes its streams; unlike
                // closeResources, the stream and buffer fields keep their references.
                this.socket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    // ===============================================
    //  R2 클라이언트 요청 패킷 수신
    // ===============================================
    // run() 수신 루프에서 호출됨
    private void parseRequest(byte[] data) {
        // [1]: seq
        // [2]: command
        if (data.length > 2) {

            // Every chunk is taken to start with a frame header, and chunks of 2 bytes or fewer
            // are ignored. Only the 0x41 branch compares the chunk with its frame length; the
            // other branches read their fields at fixed offsets of this chunk.
            if (data[2] == 0x21) {
                // appStatusResponse
                byte[] appStatusResponse = new byte[bufferSize];
                // Reply layout: byte 0 is the fixed value 0x11, byte 1 echoes the request
                // sequence, byte 2 is 0xC0, byte 3 echoes the command and byte 4 is status 0. The
                // package name follows with a 2-byte length prefix.
                appStatusResponse[0] = (byte) 0x11;
                appStatusResponse[1] = data[1];         // seq
                appStatusResponse[2] = (byte) 0xC0;            // success
                appStatusResponse[3] = data[2];          // command
                appStatusResponse[4] = (byte) 0x00;             // status


                // ByteBuffer writes the short big-endian, so a 7-character name puts 0x00, 0x07 at
                // offsets 5 and 6. The count is String.length() in characters, not the encoded
                // byte count.
                ByteBuffer bPackageLen = ByteBuffer.allocate(2).putShort((short) (activity.getPackageName().length()));
                appStatusResponse[5] = bPackageLen.array()[0];
                appStatusResponse[6] = bPackageLen.array()[1];

                int index = 6;
                // Zero bytes are skipped, so for a name without them the name fills offsets 7
                // through 6 plus its byte length, and index ends on the last byte written.
                for (byte b : activity.getPackageName().getBytes()) {
                    if (b != 0x00) {
                        appStatusResponse[++index] = b;
                    }
                }

                // Scans for the first zero after the written data. The scratch array is still zero
                // past index, so i ends as index + 1; for a 7-byte name index is 13 and a 14-byte
                // frame is sent.
                int i = index + 1;
                for (int k = i; k < appStatusResponse.length; k++) {
                    if (appStatusResponse[k] == (byte) 0) {
                        i = k;
                        break;
                    }
                }
                // Copying the first i bytes trims the 8192-byte scratch array to the frame
                // actually sent.
                byte[] responseFormat = new byte[i];
                System.arraycopy(appStatusResponse, 0, responseFormat, 0, i);

                try {
                    // A failed write is only logged; the chunk still counts as handled and no
                    // retry is made.
                    dataOut.write(responseFormat, 0, responseFormat.length);
                    dataOut.flush();
                } catch (IOException e) {
                    Log.e("R2Client", ">>> appStatusResponse dos.write error : ", e);
                }
                pendingBuffer = null;
            } else if (data[2] == 0x22){
                // appInfoResponse
                byte[] appStatusResponse = new byte[bufferSize];
                // Starts with the same five header bytes and package name field as the 0x21 reply,
                // then appends the application label from labelRes.
                appStatusResponse[0] = (byte) 0x11;
                appStatusResponse[1] = data[1];         // seq
                appStatusResponse[2] = (byte) 0xC0;            // success
                appStatusResponse[3] = data[2];          // command
                appStatusResponse[4] = (byte) 0x00;             // status


                ByteBuffer bPackageLen = ByteBuffer.allocate(2).putShort((short) (activity.getPackageName().length()));
                appStatusResponse[5] = bPackageLen.array()[0];
                appStatusResponse[6] = bPackageLen.array()[1];

                int index = 6;
                for (byte b : activity.getPackageName().getBytes()) {
                    if (b != 0x00) {
                        appStatusResponse[++index] = b;
                    }
                }

                // The label length is the byte count of the encoded label, stored big-endian in
                // two bytes, and it is taken before zero bytes are skipped below.
                ByteBuffer bAppNameLen = ByteBuffer.allocate(2).putShort((short) (activity.getString(activity.getApplicationInfo().labelRes).getBytes().length));
                appStatusResponse[++index] = bAppNameLen.array()[0];
                appStatusResponse[++index] = bAppNameLen.array()[1];

                // The label is fetched and encoded a second time for the copy, and the length
                // field above came from the first encoding.
                byte[] appNameArr = activity.getString(activity.getApplicationInfo().labelRes).getBytes();
                int appNameLen = appNameArr.length;

                for (int j = 0; j < appNameLen; j++) {
                    if (appNameArr[j] != (byte) 0) {
                        appStatusResponse[++index] = appNameArr[j];
                    }
                }

                // As in the 0x21 branch, i ends as index + 1. For a 7-byte package name and a
                // 5-byte label the frame is 7 + 7 + 2 + 5 = 21 bytes.
                int i = index + 1;
                for (int k = i; k < appStatusResponse.length; k++) {
                    if (appStatusResponse[k] == (byte) 0) {
                        i = k;
                        break;
                    }
                }
                byte[] responseFormat = new byte[i];
                System.arraycopy(appStatusResponse, 0, responseFormat, 0, i);

                try {
                    dataOut.write(responseFormat, 0, responseFormat.length);
                    dataOut.flush();
                } catch (IOException e) {
                    Log.e("R2Client", ">>> appInfoResponse dos.write error : ", e);
                }
                pendingBuffer = null;
            } else if (data[2] == 0x31) {
                // reflectRequest
                if (!transferBusy) {
                    // 처리가 끝난상태이거나 처음 요청인 경우
                    busyCount = 0;
                    // Only a request accepted while no transfer is in progress replaces
                    // clientInfo. The stored request decides the target path and action for every
                    // following 0x41 packet, and busyCount restarts at 0 here.
                    clientInfo = new LoadingOverlay(data);

                    // 데이터 판독
                    if (clientInfo.getProtocolVersion() == 0x00 || clientInfo.getCommand() == (byte) 0x00) {
                        // A request with protocol version 0 or command 0 is refused. The five key
                        // bytes echo version, sequence and command with 0xC1 in the third position
                        // and status 0, then an error frame follows. clientInfo keeps the refused
                        // request, so handleSfileTransfer's identical check ignores later 0x41
                        // packets.
                        clientInfo.setKeyA(clientInfo.getProtocolVersion());
                        clientInfo.setKeyB(clientInfo.getSequence());
                        clientInfo.setKeyC((byte) 0xC1);
                        clientInfo.setKeyD(clientInfo.getCommand());
                        clientInfo.setKeyE((byte) 0x00);
                        try {
                            dataOut.write(clientInfo.getKeys(), 0, 5);
                            dataOut.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // The code is picked in order: version 0 gives 101, otherwise sequence 0
                        // gives 102, otherwise 103. So version 1, sequence 0, command 0 gets 102,
                        // and version 0 with command 0 gets 101.
                        int errCode = 0;
                        if (clientInfo.getProtocolVersion() == (byte) 0x00) {
                            errCode = 101;
                        } else if (clientInfo.getSequence() == (byte) 0x00) {
                            errCode = 102;
                        } else if (clientInfo.getCommand() == (byte) 0x00) {
                            errCode = 103;
                        }
                        sendErrorResponse(data, errCode);
                    } else {
                        // transferBusy is set for the duration of this branch and cleared before
                        // it ends.
                        transferBusy = true;

                        // Action 1 deletes the target at request time. A missing file or a path
                        // rejected by resolveTargetPath is still answered with 0xC0 and status 0.
                        if (clientInfo.getAction() == 1) {
                            // 파일 삭제
                            String fileDir = resolveTargetPath();
                            if (fileDir != null) {
                                File file = new File(fileDir);
                                if (file.exists()) {
                                    file.delete();

                                }
                            }

                            clientInfo.setKeyA(clientInfo.getProtocolVersion());
                            clientInfo.setKeyB(clientInfo.getSequence());
                            clientInfo.setKeyC((byte) 0xC0);
                            clientInfo.setKeyD(clientInfo.getCommand());
                            clientInfo.setKeyE((byte) 0x00);
                            try {
                                dataOut.write(clientInfo.getKeys(), 0, 5);
                                dataOut.flush();
                            } catch (IOException e) {
                                Log.e("R2Client", ">>> reqReflectResponse REMOVE dos.write error : ", e);
                            }
                            transferBusy = false;
                        } else {

                            // 반영 전송할 파일의 크기가 0인 경우
                            String fileDir = resolveTargetPath();
                            // Only a request announcing size 0 touches the file here; for a
                            // non-zero size nothing is created until the data packets reach
                            // handleSfileTransfer.
                            if (clientInfo.getFileSize() == 0 && fileDir != null) {
                                File file = new File(fileDir);
                                // Action 2 creates the file without creating parent directories,
                                // so with a missing directory createNewFile throws and the error
                                // is only logged.
                                if (clientInfo.getAction() == 2) {
                                    try {
                                        file.createNewFile();
                                    } catch (IOException e) {
                                        Log.e("R2Client", ">>> reqReflectResponse clientInfo.getFILE_SIZE() ==  0 file ADD error : ", e);
                                    }
                                } else if (clientInfo.getAction() == 3) {
                                    // Action 3 on an existing file moves it to the same path plus
                                    // an underscore, creates an empty file at the rebuilt path,
                                    // then deletes the moved copy. The rebuilt path is the same
                                    // string resolveTargetPath returned, so the net result is the
                                    // original file emptied.
                                    if (file.exists()) {
                                        File rollbackFile = new File(file + "_");
                                        file.renameTo(rollbackFile);

                                        String emptyFilePath;
                                        if (clientInfo.getSubDirLength() > 0) {
                                            emptyFilePath = baseDir + "/" + clientInfo.getSubDir() + "/" + clientInfo.getFileName();
                                        } else {
                                            emptyFilePath = baseDir + "/" + clientInfo.getAppDir() + "/" + clientInfo.getFileName();
                                        }
                                        File emptyFile = new File(emptyFilePath);
                                        try {
                                            emptyFile.createNewFile();
                                        } catch (IOException e) {
                                            Log.e("R2Client", ">>> reqReflectResponse clientInfo.getFILE_SIZE() ==  0 file EDIT error : ", e);
                                        }
                                        rollbackFile.delete();
                                    } else {
                                        // A missing target under action 3 is created together with
                                        // its parent directories.
                                        File parentPath = new File(file.getParent());
                                        if (!parentPath.exists()) {
                                            parentPath.mkdirs();
                                        }
                                        try {
                                            file.createNewFile();
                                        } catch (IOException e) {
                                            Log.e("R2Client", ">>> reqReflectResponse clientInfo.getFILE_SIZE() ==  0 file EDIT but create error : ", e);
                                        }
                                    }
                                }
                            }

                            // The reply always reports 0xC0 with status 0, whether or not a size-0
                            // file was created or the path was rejected.
                            clientInfo.setKeyA(clientInfo.getProtocolVersion());
                            clientInfo.setKeyB(clientInfo.getSequence());
                            clientInfo.setKeyC((byte) 0xC0);
                            clientInfo.setKeyD(clientInfo.getCommand());
                            clientInfo.setKeyE((byte) 0x00);
                            try {
                                dataOut.write(clientInfo.getKeys(), 0, 5);
                                dataOut.flush();
                            } catch (IOException e) {
                                Log.e("R2Client", ">>> reqReflectResponse else REMOVE dos.write error : ", e);
                            }
                        }
                        transferBusy = false;
                    }
                } else {
                    // 파일을 전송중인 경우 reflectRequest를 받았을 때
                    LoadingOverlay busyInfo = new LoadingOverlay(data);
                    // Reached while transferBusy is true: the request is not stored, and the
                    // client gets the five key bytes with 0xC0 and status 0x10, followed by a
                    // retry frame.
                    busyInfo.setKeyA(busyInfo.getProtocolVersion());
                    busyInfo.setKeyB(busyInfo.getSequence());
                    busyInfo.setKeyC((byte) 0xC0);
                    busyInfo.setKeyD(busyInfo.getCommand());
                    busyInfo.setKeyE((byte) 0x10);
                    try {
                        dataOut.write(busyInfo.getKeys(), 0, 5);
                        dataOut.flush();
                    } catch (IOException e) {
                        Log.e("R2Client", ">>> reqReflectResponse dos.write error (busy) : ", e);
                    }


                    Log.d("R2Client", ">>> error : busy");

                    // retry
                    PacketHeader retryHeader = new PacketHeader(data);
                    // busyCount rises by one per refused request, so the third refusal in a row
                    // carries 3 in flagE. The first 17 bytes of the header built from this request
                    // are sent.
                    busyCount ++;
                    retryHeader.setFlagE(busyCount);
                    try {
                        dataOut.write(retryHeader.toBytes(), 0, 17);
                        dataOut.flush();
                    } catch (IOException e) {
                        Log.e("R2Client", ">>> reqReflectResponse dos.write error (resp retry) : ", e);
                    }

                    Log.d("R2Client", ">>> resp retry : busyCount = " + busyCount);
                }
                pendingBuffer = null;
            } else if (data[2] == 0x41) {
                // SFileInfo
                SfileInfo txReflectSfileInfo = new SfileInfo(data);

                // The frame length E is the header's payload length plus
                // TX_REFLECT_REQUEST_BASE_LENGTH, so the header fields must lie within this first
                // chunk. A short chunk triggers one more read, an exact chunk is handled at once,
                // and a longer chunk is split so the rest is parsed as a new frame.
                if (data.length < txReflectSfileInfo.getPayloadLength() + R2DeviceEngine.TX_REFLECT_REQUEST_BASE_LENGTH) {
                    // 패킷 길이보다 적게 수신된 경우 나머지를 더 읽어서 조립
                    try {
                        // This read blocks on the same stream as run(). If it reports end of
                        // stream, the partial frame is dropped without any reply.
                        int bytesRead = inputStream.read(readBuffer);
                        if (bytesRead > 0) {
                            // The partial chunk and the new bytes are joined in a fresh
                            // ByteArrayOutputStream, so no earlier pending data is carried into
                            // it.
                            pendingBuffer = new ByteArrayOutputStream();
                            pendingBuffer.write(data);
                            chunkBuffer = new byte[bytesRead];
                            System.arraycopy(readBuffer, 0, chunkBuffer, 0, bytesRead);
                            pendingBuffer.write(chunkBuffer);
                            // Worked case with E = 20000 and reads returning 8192 bytes: 8192 +
                            // 8192 = 16384 is still short, so the joined array goes back through
                            // parseRequest, which reads again. 16384 + 8192 = 24576 exceeds E, so
                            // 20000 bytes form the frame and the remaining 4576 are parsed as the
                            // next frame. Each extra read adds one level of recursion.
                            if (pendingBuffer.toByteArray().length == (txReflectSfileInfo.getPayloadLength() + R2DeviceEngine.TX_REFLECT_REQUEST_BASE_LENGTH)) {
                                // 버퍼 배열의 길이가 딱 같은 경우
                                handleSfileTransfer(pendingBuffer.toByteArray());
                            } else if (pendingBuffer.toByteArray().length < (txReflectSfileInfo.getPayloadLength() + R2DeviceEngine.TX_REFLECT_REQUEST_BASE_LENGTH)){
                                // 버퍼 배열의 길이가 패킷의 길이보다 작은경우 재귀함수 한번 더 실행
                                parseRequest(pendingBuffer.toByteArray());
                            } else if (pendingBuffer.toByteArray().length > (txReflectSfileInfo.getPayloadLength() + R2DeviceEngine.TX_REFLECT_REQUEST_BASE_LENGTH)) {
                                // 버퍼 배열에 패킷 2개 이상 들어온 경우
                                byte[] packet = new byte[txReflectSfileInfo.getPayloadLength() + R2DeviceEngine.TX_REFLECT_REQUEST_BASE_LENGTH];
                                // others holds the bytes after the first E. They are parsed after
                                // the frame is handled, so they must begin with the next frame's
                                // header.
                                byte[] others = new byte[pendingBuffer.toByteArray().length - (txReflectSfileInfo.getPayloadLength() + R2DeviceEngine.TX_REFLECT_REQUEST_BASE_LENGTH)];
                                System.arraycopy(pendingBuffer.toByteArray(), 0, packet, 0, txReflectSfileInfo.getPayloadLength() + R2DeviceEngine.TX_REFLECT_REQUEST_BASE_LENGTH);
                                System.arraycopy(pendingBuffer.toByteArray(), txReflectSfileInfo.getPayloadLength() + R2DeviceEngine.TX_REFLECT_REQUEST_BASE_LENGTH, others, 0, pendingBuffer.toByteArray().length - (txReflectSfileInfo.getPayloadLength() + R2DeviceEngine.TX_REFLECT_REQUEST_BASE_LENGTH));
                                handleSfileTransfer(packet);
                                parseRequest(others);
                            }
                            pendingBuffer = null;
                        }
                    } catch (IOException e) {
                        // A read error ends only this chunk's handling; control returns to the
                        // loop in run().
                        Log.e("R2Client", ">>> parseRequest TX_REFLECT_SFILE read error : ", e);
                        return;
                    }
                } else if (data.length == txReflectSfileInfo.getPayloadLength() + R2DeviceEngine.TX_REFLECT_REQUEST_BASE_LENGTH) {
                    // 버퍼 배열의 길이가 딱 같은 경우
                    handleSfileTransfer(data);
                } else if (data.length > txReflectSfileInfo.getPayloadLength() + R2DeviceEngine.TX_REFLECT_REQUEST_BASE_LENGTH) {
                    // 버퍼 배열에 패킷 2개 들어오면...
                    byte[] packet = new byte[txReflectSfileInfo.getPayloadLength() + R2DeviceEngine.TX_REFLECT_REQUEST_BASE_LENGTH];
                    System.arraycopy(data, 0, packet, 0, packet.length);
                    handleSfileTransfer(packet);

                    // Bytes past the first frame are parsed recursively, so with a 20000-byte
                    // frame in a 20100-byte chunk the last 100 bytes are dispatched on their own
                    // command byte.
                    if((data.length - packet.length) > 0) {
                        byte[] others = new byte[data.length - packet.length];
                        System.arraycopy(data, packet.length, others, 0, others.length);
                        parseRequest(others);
                    }
                }
            } else if (data[2] == 0x32) {
                // cancel reflect
                Log.d("R2Client", "received : (REQ)CANCEL_REFLECT ");
                // Cancel answers with four flag bytes echoing version, sequence and command around
                // 0xC0. It then drops the stored request, the busy flag, reassembly data and the
                // multi-part sequence and bytes, so the next transfer must begin with a new
                // reflect request.
                DimmingController cancelInfo = new DimmingController(data);
                cancelInfo.setFlagA(cancelInfo.getProtocolVersion());
                cancelInfo.setFlagB(cancelInfo.getSequence());
                cancelInfo.setFlagC((byte) 0xC0);
                cancelInfo.setFlagD(cancelInfo.getCommand());
                try {
                    dataOut.write(cancelInfo.toBytes(), 0, 4);
                    dataOut.flush();
                } catch (IOException e) {
                    Log.e("R2Client", ">>> cancelReflectProcess dos.write error (resp retry) : ", e);
                }
                clientInfo = null;
                transferBusy = false;
                pendingBuffer = null;
                lastMultiSeq = 0;
                multiData = null;
            }
        }
    }

    // ===============================================
    //  SFileInfo 처리 (내부 메서드)
    // ===============================================
    // TX_REFLECT_SFILE 수신 시 내부에서만 호출됨
    // parseRequest() 에서 분기 처리 후 호출
    private void handleSfileTransfer(byte[] data) {
        // Refreshes the shared baseDir from the activity's files directory before
        // resolveTargetPath uses it.
        baseDir = new File(activity.getFilesDir(),"");

        SfileInfo txReflectSfileInfo = new SfileInfo(data);
        // With no stored reflect request the packet is dropped: no ack, nack or error frame is
        // sent.
        if (this.clientInfo == null) {
            transferBusy = false;
        } else if (this.clientInfo.getProtocolVersion() == 0x00 || this.clientInfo.getCommand() == 0x00) {
            // 잘못된 요청 정보인 경우 처리하지 않음
        } else {
            // transferEnable records whether this packet succeeded and selects the reply below.
            // transferBusy is cleared again before this method returns.
            boolean transferEnable = false;
            transferBusy = true;

            // Packet count 1 means the payload is the whole file, more than 1 means parts are
            // accumulated, and 0 or less is refused with error 104.
            if (txReflectSfileInfo.getPacketCount() == 1) {
                // 단일파일 처리 (파일의 총 seq = 1)

                if (!ResourceUpdate.PatchDownloadCallback.hasFreeSpace(txReflectSfileInfo.getPayloadLength(), false)) {
                    // 저장공간이 부족한 경우
                    transferEnable = false;
                } else {
                    // 저장공간이 충분한 경우
                    String fileDirPath = resolveTargetPath();
                    // A path rejected by resolveTargetPath fails the packet, so the nack path
                    // below is taken.
                    if (fileDirPath == null) {
                        transferEnable = false;
                    } else if (clientInfo.getAction() == 3) {
                        // Action 3 overwrites the file. An existing copy is first moved to the
                        // path plus an underscore and kept until the new bytes are written and
                        // closed, then deleted. On any exception during the write it is moved
                        // back, so the old content returns.
                        File rollbackFile = null;
                        File file = new File(fileDirPath);
                        if (file.exists()) {
                            rollbackFile = new File(fileDirPath + "_");
                            file.renameTo(rollbackFile);
                        } else {
                            // With no existing file, the parent directories and an empty file are
                            // created first. A creation failure is ignored here, because opening
                            // the FileOutputStream below then fails and the catch sets
                            // transferEnable to false.
                            File parentPath = new File(file.getParent());
                            if (!parentPath.exists()) {
                                parentPath.mkdirs();
                            }
                            try {
                                file.createNewFile();
                            } catch (IOException e) {
                            }
                        }

                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(new File(fileDirPath));
                            fos.write(txReflectSfileInfo.getPayload());
                            fos.close();
                            transferEnable = true;

                            if (rollbackFile != null && rollbackFile.exists()) {
                                rollbackFile.delete();
                            }
                        } catch (Exception e) {
                            transferEnable = false;

                            // 쓰기 실패 시 기존 파일 복구
                            if (rollbackFile != null && rollbackFile.exists()) {
                                rollbackFile.renameTo(new File(fileDirPath));
                            }
                        } finally {
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                    } else if (clientInfo.getAction() == 2) {
                        // Action 2 writes the payload, or creates an empty file for an empty
                        // payload. Parent directories are not created here, so a missing directory
                        // ends in a logged exception and a nack.
                        FileOutputStream fos = null;
                        try {
                            File file = new File(fileDirPath);
                            if (txReflectSfileInfo.getPayloadLength() > 0) {
                                fos = new FileOutputStream(file);
                                fos.write(txReflectSfileInfo.getPayload());
                            } else {
                                // 바이너리 길이 = 0 : 빈 파일 생성
                                file.createNewFile();
                            }
                            transferEnable = true;
                        } catch (FileNotFoundException e) {
                            Log.e("R2Client", ">>> txReflectSfileProcess ADD(single) FileNotFoundException : " + e.getMessage(), e);
                        } catch (IOException e) {
                            Log.e("R2Client", ">>> txReflectSfileProcess ADD(single) IOException : " + e.getMessage(), e);
                        } finally {
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                    } else if (clientInfo.getAction() == 1) {
                        // Action 1 counts as success even if the file was absent and delete()
                        // returned false. Any other action leaves transferEnable false.
                        File file = new File(fileDirPath);
                        file.delete();
                        transferEnable = true;
                    }
                }

                // On success two frames go out: the 3-byte state with 0x01 (the ack), then the
                // 6-byte frame with 0xC0. The stored request is cleared between them, so another
                // reflect request is needed before the next file.
                if (transferEnable) {
                    txReflectSfileInfo.setStateA(txReflectSfileInfo.getProtocolVersion());
                    txReflectSfileInfo.setStateB(txReflectSfileInfo.getSequence());
                    txReflectSfileInfo.setStateC((byte) 0x01);
                    try {
                        dataOut.write(txReflectSfileInfo.getStates(), 0, 3);
                        dataOut.flush();
                    } catch (IOException e) {
                        Log.e("R2Client", ">>> txReflectSfileProcess ACK dos.write error : " + e.getMessage(), e);
                    }
                    clientInfo = null;
                    transferBusy = false;

                    txReflectSfileInfo.setStateA(txReflectSfileInfo.getProtocolVersion());
                    txReflectSfileInfo.setStateB(txReflectSfileInfo.getSequence());
                    txReflectSfileInfo.setStateC((byte) 0xC0);
                    try {
                        dataOut.write(txReflectSfileInfo.toBytes(), 0, 6);
                        dataOut.flush();
                    } catch (IOException e) {
                        Log.e("R2Client", ">>> txReflectSfileProcess file complete dos.write error : " + e.getMessage(), e);
                    }
                } else {
                    // On failure the 3-byte state carries 0x02, the nack. With a count of 1, count
                    // equals number only when the number is 1; then a 6-byte 0xC1 frame and error
                    // 202 follow. The stored request is released only when getFileType() equals
                    // getBlockSize().
                    txReflectSfileInfo.setStateA(txReflectSfileInfo.getProtocolVersion());
                    txReflectSfileInfo.setStateB(txReflectSfileInfo.getSequence());
                    txReflectSfileInfo.setStateC((byte) 0x02);
                    try {
                        dataOut.write(txReflectSfileInfo.getStates(), 0, 3);
                        dataOut.flush();
                    } catch (IOException e) {
                        Log.e("R2Client", ">>> txReflectSfileProcess NACK dos.write error : " + e.getMessage(), e);
                    }

                    if (txReflectSfileInfo.getPacketCount() == txReflectSfileInfo.getPacketNumber()) {
                        if (txReflectSfileInfo.getFileType() == txReflectSfileInfo.getBlockSize()) {
                            clientInfo = null;
                            transferBusy = false;
                        }

                        txReflectSfileInfo.setStateA(txReflectSfileInfo.getProtocolVersion());
                        txReflectSfileInfo.setStateB(txReflectSfileInfo.getSequence());
                        txReflectSfileInfo.setStateC((byte) 0xC1);
                        try {
                            dataOut.write(txReflectSfileInfo.toBytes(), 0, 6);
                            dataOut.flush();
                        } catch (IOException e) {
                            Log.e("R2Client", ">>> txReflectSfileProcess file complete dos.write error : " + e.getMessage(), e);
                        }
                        sendErrorResponse(data, 202);
                    }
                }
            } else if (txReflectSfileInfo.getPacketCount() > 1) {
                // 분할 전송 (파일의 총 seq > 1)

                // 연속된 시퀀스만 lastMultiSeq에 반영
                if (lastMultiSeq == 0) {

                    // The first part seeds lastMultiSeq with whatever number it carries. A later
                    // part whose number is not exactly one higher leaves it unchanged, but its
                    // payload is still appended below.
                    lastMultiSeq = txReflectSfileInfo.getPacketNumber();
                } else if (txReflectSfileInfo.getPacketNumber() == (lastMultiSeq + 1)) {
                    lastMultiSeq = txReflectSfileInfo.getPacketNumber();
                }

                // Parts are appended in arrival order. Each later part copies the existing bytes
                // into a temporary array and again into a new array one payload longer, so three
                // 1000-byte parts leave multiData at 1000, 2000 and then 3000 bytes.
                if (txReflectSfileInfo.getPayloadLength() > 0) {
                    if (multiData == null) {
                        multiData = new byte[txReflectSfileInfo.getPayloadLength()];
                        System.arraycopy(txReflectSfileInfo.getPayload(), 0,
                                multiData, 0, txReflectSfileInfo.getPayloadLength());
                    } else {
                        byte[] tempBuffer = new byte[multiData.length];
                        System.arraycopy(multiData, 0, tempBuffer, 0, multiData.length);
                        multiData = new byte[tempBuffer.length + txReflectSfileInfo.getPayloadLength()];
                        System.arraycopy(tempBuffer, 0, multiData,
                                0, tempBuffer.length);
                        System.arraycopy(txReflectSfileInfo.getPayload(), 0,
                                multiData, tempBuffer.length, txReflectSfileInfo.getPayloadLength());
                    }
                    transferEnable = true;
                } else {
                    transferEnable = false;
                }

                // Every non-empty part is acknowledged with 0x01 as soon as it is buffered. An
                // empty part gets 0x02 plus an error frame with code 0, but it still counts as the
                // last part if its number equals the count.
                if (transferEnable) {
                    // ack
                    txReflectSfileInfo.setStateA(txReflectSfileInfo.getProtocolVersion());
                    txReflectSfileInfo.setStateB(txReflectSfileInfo.getSequence());
                    txReflectSfileInfo.setStateC((byte) 0x01);
                    try { dataOut.write(txReflectSfileInfo.getStates(), 0, 3);
                        dataOut.flush();
                    } catch (IOException e) {
                        Log.e("R2Client", ">>> txReflectSfileProcess ACK dos.write error : " + e.getMessage(), e);
                    }
                } else {
                    // nack
                    txReflectSfileInfo.setStateA(txReflectSfileInfo.getProtocolVersion());
                    txReflectSfileInfo.setStateB(txReflectSfileInfo.getSequence());
                    txReflectSfileInfo.setStateC((byte) 0x02);
                    try { dataOut.write(txReflectSfileInfo.getStates(), 0, 3);
                        dataOut.flush();
                    } catch (IOException e) {
                        Log.e("R2Client", ">>> txReflectSfileProcess ACK dos.write error : " + e.getMessage(), e);
                    }
                    sendErrorResponse(data, 0);
                }
                // 마지막 시퀀스이면 모은 데이터를 파일로 저장
                if (txReflectSfileInfo.getPacketCount() == txReflectSfileInfo.getPacketNumber()) {

                    // The free-space check uses the total accumulated length, so a file assembled
                    // from three 1000-byte parts asks hasFreeSpace for 3000 bytes; when space is
                    // short, no file is touched.
                    if (!ResourceUpdate.PatchDownloadCallback.hasFreeSpace(multiData.length, false)) {
                        transferEnable = false;
                    } else {
                        boolean writeFailed = false;
                        String fileDir = resolveTargetPath();
                        // Action 3 uses the same underscore backup as the single-packet path but
                        // does not create missing parents. The backup is deleted right after the
                        // write and moved back on either exception.
                        if (fileDir != null && clientInfo.getAction() == 3) {
                            File rollbackFile = null;
                            File file = new File(fileDir);
                            if (file.exists()) {
                                rollbackFile = new File(fileDir + "_");
                                file.renameTo(rollbackFile);
                            }

                            FileOutputStream fos = null;
                            try {
                                fos = new FileOutputStream(new File(fileDir));
                                fos.write(multiData);

                                if (rollbackFile != null && rollbackFile.exists()) {
                                    rollbackFile.delete();
                                }
                            } catch (FileNotFoundException e) {
                                Log.e("R2Client", ">>> txReflectSfileProcess edit(multi) FileNotFoundException : " + e.getMessage(), e);
                                writeFailed = true;
                                if (rollbackFile != null && rollbackFile.exists()) {
                                    rollbackFile.renameTo(new File(fileDir));
                                }
                            } catch (IOException e) {
                                Log.e("R2Client", ">>> txReflectSfileProcess edit(multi) IOException : " + e.getMessage(), e);
                                writeFailed = true;
                                if (rollbackFile != null && rollbackFile.exists()) {
                                    rollbackFile.renameTo(new File(fileDir));
                                }
                            } finally {
                                if (fos != null) {
                                    try {
                                        fos.close();
                                    } catch (IOException e) {
                                    }
                                }
                            }
                        } else if (fileDir != null && clientInfo.getAction() == 2) {
                            // Action 2 creates the parent directories and an empty file when the
                            // target is missing, then writes the assembled bytes over it.
                            File file = new File(fileDir);
                            if (!file.exists()) {
                                File parentPath = new File(file.getParent());
                                if (!parentPath.exists()) {
                                    parentPath.mkdirs();
                                }
                                try {
                                    file.createNewFile();
                                } catch (IOException e) {
                                    Log.e("R2Client", ">>> txReflectSfileProcess ADD(multi) createNewFile IOException : " + e.getMessage(), e);
                                }
                            }

                            FileOutputStream fos = null;
                            try {
                                fos = new FileOutputStream(file);
                                fos.write(multiData);
                            } catch (FileNotFoundException e) {
                                Log.e("R2Client", ">>> txReflectSfileProcess ADD(multi) fos.write FileNotFoundException : " + e.getMessage(), e);
                                writeFailed = true;
                            } catch (IOException e) {
                                Log.e("R2Client", ">>> txReflectSfileProcess ADD(multi) fos.write IOException : " + e.getMessage(), e);
                                writeFailed = true;
                            } finally {
                                if (fos != null) {
                                    try {
                                        fos.close();
                                    } catch (IOException e) {
                                    }
                                }
                            }
                        }

                        // The assembled bytes are released after a write attempt. Only a rejected
                        // path or a write exception counts as failure, so any action other than 2
                        // or 3 with a valid path reports success without writing.
                        multiData = null;
                        transferEnable = fileDir != null && !writeFailed;
                    }

                    if (transferEnable) {
                        // A successful final part sends the 6-byte frame with 0xC0. The stored
                        // request, busy flag and lastMultiSeq are reset only when getFileType()
                        // equals getBlockSize(); otherwise clientInfo stays and later 0x41 packets
                        // keep its target.
                        if (txReflectSfileInfo.getFileType() == txReflectSfileInfo.getBlockSize()) {
                            clientInfo = null;
                            transferBusy = false;
                            lastMultiSeq = 0;
                        }
                        txReflectSfileInfo.setStateA(txReflectSfileInfo.getProtocolVersion());
                        txReflectSfileInfo.setStateB(txReflectSfileInfo.getSequence());
                        txReflectSfileInfo.setStateC((byte) 0xC0);
                        try {
                            dataOut.write(txReflectSfileInfo.toBytes(), 0, 6);
                            dataOut.flush();
                        } catch (IOException e) {
                            Log.e("R2Client", ">>> txReflectSfileProcess file complete dos.write error : " + e.getMessage(), e);
                        }
                    } else {
                        // A failed final part sends 0xC1 and error 202 and restarts sequence
                        // tracking, while clientInfo stays stored.
                        txReflectSfileInfo.setStateA(txReflectSfileInfo.getProtocolVersion());
                        txReflectSfileInfo.setStateB(txReflectSfileInfo.getSequence());
                        txReflectSfileInfo.setStateC((byte) 0xC1);
                        try {
                            dataOut.write(txReflectSfileInfo.toBytes(), 0, 6);
                            dataOut.flush();
                        } catch (IOException e) {
                            Log.e("R2Client", ">>> txReflectSfileProcess file complete dos.write error : " + e.getMessage(), e);
                        }
                        sendErrorResponse(data, 202);
                        lastMultiSeq = 0;
                    }
                }
            } else {
                // 파일의 총 seq가 0 이하
                txReflectSfileInfo.setStateA(txReflectSfileInfo.getProtocolVersion());
                txReflectSfileInfo.setStateB(txReflectSfileInfo.getSequence());
                txReflectSfileInfo.setStateC((byte) 0xC1);
                try {
                    dataOut.write(txReflectSfileInfo.toBytes(), 0, 6);
                    dataOut.flush();
                } catch (IOException e) {
                    Log.e("R2Client", ">>> txReflectSfileProcess file complete dos.write error : " + e.getMessage(), e);
                }
                // A packet count of 0 or less is answered with 0xC1 and error 104, and nothing is
                // stored or written.
                sendErrorResponse(data, 104);
                Log.d("R2Client", ">>> error : txReflectSfileInfo.getFILE_TOTAL_SEQ() == 0");
            }
            // Cleared on every path through the outer else, so transferBusy is true only while
            // this call runs.
            transferBusy = false;
        }
        pendingBuffer = null;
    }

    /**
     * Builds and sends the same app info frame as the 0x22 branch of parseRequest: five header
     * bytes, the length-prefixed package name and the length-prefixed label. A layout change
     * therefore has two places to go.
     */
    private void sendAppInfo(byte[] data) {
        // appInfoResponse
        byte[] appInfoResponse = new byte[bufferSize];
        appInfoResponse[0] = (byte) 0x11;
        appInfoResponse[1] = data[1];         // seq
        appInfoResponse[2] = (byte) 0xC0;            // success
        appInfoResponse[3] = data[2];          // command
        appInfoResponse[4] = (byte) 0x00;             // status


        ByteBuffer bPackageLen = ByteBuffer.allocate(2).putShort((short) (activity.getPackageName().length()));
        appInfoResponse[5] = bPackageLen.array()[0];
        appInfoResponse[6] = bPackageLen.array()[1];

        int index = 6;
        for (byte b : activity.getPackageName().getBytes()) {
            if (b != 0x00) {
                appInfoResponse[++index] = b;
            }
        }

        ByteBuffer bAppNameLen = ByteBuffer.allocate(2).putShort((short) (activity.getString(activity.getApplicationInfo().labelRes).getBytes().length));
        appInfoResponse[++index] = bAppNameLen.array()[0];
        appInfoResponse[++index] = bAppNameLen.array()[1];

        byte[] appNameArr = activity.getString(activity.getApplicationInfo().labelRes).getBytes();
        int appNameLen = appNameArr.length;

        for (int j = 0; j < appNameLen; j++) {
            if (appNameArr[j] != (byte) 0) {
                appInfoResponse[++index] = appNameArr[j];
            }
        }

        // For a 10-byte package name and a 4-byte label, index ends at 6 + 10 + 2 + 4 = 22, giving
        // a 23-byte frame.
        int i = index + 1;
        for (int k = i; k < appInfoResponse.length; k++) {
            if (appInfoResponse[k] == (byte) 0) {
                i = k;
                break;
            }
        }
        byte[] responseFormat = new byte[i];
        System.arraycopy(appInfoResponse, 0, responseFormat, 0, i);
        try {
            dataOut.write(responseFormat, 0, responseFormat.length);
            dataOut.flush();
        } catch (IOException e) {
            Log.e("R2Client", ">>> appInfoResponse dos.write error : ", e);
        }
        pendingBuffer = null;
    }

    /**
     * Builds and sends the same app status frame as the 0x21 branch of parseRequest: five header
     * bytes and the length-prefixed package name, trimmed to index + 1 bytes.
     */
    private void sendAppStatus(byte[] data) {
        byte[] appStatusResponse = new byte[bufferSize];
        appStatusResponse[0] = (byte) 0x11;
        appStatusResponse[1] = data[1];         // seq
        appStatusResponse[2] = (byte) 0xC0;            // success
        appStatusResponse[3] = data[2];          // command
        appStatusResponse[4] = (byte) 0x00;             // status


        ByteBuffer bPackageLen = ByteBuffer.allocate(2).putShort((short) (activity.getPackageName().length()));
        appStatusResponse[5] = bPackageLen.array()[0];
        appStatusResponse[6] = bPackageLen.array()[1];

        int index = 6;
        for (byte b : activity.getPackageName().getBytes()) {
            if (b != 0x00) {
                appStatusResponse[++index] = b;
            }
        }

        // For a 12-byte package name index ends at 18, so 19 bytes are sent.
        int i = index + 1;
        for (int k = i; k < appStatusResponse.length; k++) {
            if (appStatusResponse[k] == (byte) 0) {
                i = k;
                break;
            }
        }
        byte[] responseFormat = new byte[i];
        System.arraycopy(appStatusResponse, 0, responseFormat, 0, i);

        try {
            dataOut.write(responseFormat, 0, responseFormat.length);
            dataOut.flush();
        } catch (IOException e) {
            Log.e("R2Client", ">>> appStatusResponse dos.write error : ", e);
        }
        pendingBuffer = null;
    }


    // ===============================================
    //  R2 요청처리(Reflect Request)
    // ===============================================
    // TX_REFLECT_REQ 수신 시 호출
    private void handleReflectRequest(byte[] data) {
        // Follows the same decision flow as the 0x31 branch of parseRequest. It validates and
        // stores the request, acts on delete or size-0 requests, and replies with five key bytes;
        // while busy, it answers with status 0x10 and a retry header instead.
        if (!transferBusy) {
            // 처리가 끝난상태이거나 처음 요청인 경우
            busyCount = 0;
            clientInfo = new LoadingOverlay(data);

            // 데이터 판독
            if (clientInfo.getProtocolVersion() == 0x00 || clientInfo.getCommand() == (byte) 0x00) {
                clientInfo.setKeyA(clientInfo.getProtocolVersion());
                clientInfo.setKeyB(clientInfo.getSequence());
                clientInfo.setKeyC((byte) 0xC1);
                clientInfo.setKeyD(clientInfo.getCommand());
                clientInfo.setKeyE((byte) 0x00);
                try {
                    dataOut.write(clientInfo.getKeys(), 0, 5);
                    dataOut.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                int errCode = 0;
                if (clientInfo.getProtocolVersion() == (byte) 0x00) {
                    errCode = 101;
                } else if (clientInfo.getSequence() == (byte) 0x00) {
                    errCode = 102;
                } else if (clientInfo.getCommand() == (byte) 0x00) {
                    errCode = 103;
                }
                sendErrorResponse(data, errCode);
            } else {
                transferBusy = true;

                if (clientInfo.getAction() == 1) {
                    // 파일 삭제
                    String fileDir = resolveTargetPath();
                    if (fileDir != null) {
                        File file = new File(fileDir);
                        if (file.exists()) {
                            file.delete();
                        }
                    }

                    clientInfo.setKeyA(clientInfo.getProtocolVersion());
                    clientInfo.setKeyB(clientInfo.getSequence());
                    clientInfo.setKeyC((byte) 0xC0);
                    clientInfo.setKeyD(clientInfo.getCommand());
                    clientInfo.setKeyE((byte) 0x00);
                    try {
                        dataOut.write(clientInfo.getKeys(), 0, 5);
                        dataOut.flush();
                    } catch (IOException e) {
                        Log.e("R2Client", ">>> reqReflectResponse REMOVE dos.write error : ", e);
                    }
                    transferBusy = false;
                } else {

                    // 반영 전송할 파일의 크기가 0인 경우
                    String fileDir = resolveTargetPath();
                    if (clientInfo.getFileSize() == 0 && fileDir != null) {
                        File file = new File(fileDir);
                        if (clientInfo.getAction() == 2) {
                            try {
                                file.createNewFile();
                            } catch (IOException e) {
                                Log.e("R2Client", ">>> reqReflectResponse clientInfo.getFILE_SIZE() ==  0 file ADD error : ", e);
                            }
                        } else if (clientInfo.getAction() == 3) {
                            if (file.exists()) {
                                File rollbackFile = new File(file + "_");
                                file.renameTo(rollbackFile);

                                String emptyFilePath;
                                if (clientInfo.getSubDirLength() > 0) {
                                    emptyFilePath = baseDir + "/" + clientInfo.getSubDir() + "/" + clientInfo.getFileName();
                                } else {
                                    emptyFilePath = baseDir + "/" + clientInfo.getAppDir() + "/" + clientInfo.getFileName();
                                }
                                File emptyFile = new File(emptyFilePath);
                                try {
                                    emptyFile.createNewFile();
                                } catch (IOException e) {
                                    Log.e("R2Client", ">>> reqReflectResponse clientInfo.getFILE_SIZE() ==  0 file EDIT error : ", e);
                                }
                                rollbackFile.delete();
                            } else {
                                File parentPath = new File(file.getParent());
                                if (!parentPath.exists()) {
                                    parentPath.mkdirs();
                                }
                                try {
                                    file.createNewFile();
                                } catch (IOException e) {
                                    Log.e("R2Client", ">>> reqReflectResponse clientInfo.getFILE_SIZE() ==  0 file EDIT but create error : ", e);
                                }
                            }
                        }
                    }

                    clientInfo.setKeyA(clientInfo.getProtocolVersion());
                    clientInfo.setKeyB(clientInfo.getSequence());
                    clientInfo.setKeyC((byte) 0xC0);
                    clientInfo.setKeyD(clientInfo.getCommand());
                    clientInfo.setKeyE((byte) 0x00);
                    try {
                        dataOut.write(clientInfo.getKeys(), 0, 5);
                        dataOut.flush();
                    } catch (IOException e) {
                        Log.e("R2Client", ">>> reqReflectResponse else REMOVE dos.write error : ", e);
                    }
                }
                transferBusy = false;
            }
        } else {
            // 파일을 전송중인 경우 reflectRequest를 받았을 때
            LoadingOverlay busyInfo = new LoadingOverlay(data);
            busyInfo.setKeyA(busyInfo.getProtocolVersion());
            busyInfo.setKeyB(busyInfo.getSequence());
            busyInfo.setKeyC((byte) 0xC0);
            busyInfo.setKeyD(busyInfo.getCommand());
            busyInfo.setKeyE((byte) 0x10);
            try {
                dataOut.write(busyInfo.getKeys(), 0, 5);
                dataOut.flush();
            } catch (IOException e) {
                Log.e("R2Client", ">>> reqReflectResponse dos.write error (busy) : ", e);
            }


            Log.d("R2Client", ">>> error : busy");

            // retry
            PacketHeader retryHeader = new PacketHeader(data);
            busyCount ++;
            retryHeader.setFlagE(busyCount);
            try {
                dataOut.write(retryHeader.toBytes(), 0, 17);
                dataOut.flush();
            } catch (IOException e) {
                Log.e("R2Client", ">>> reqReflectResponse dos.write error (resp retry) : ", e);
            }

            Log.d("R2Client", ">>> resp retry : busyCount = " + busyCount);
        }
        pendingBuffer = null;
    }

    // ===============================================
    //  반영 과정 취소
    // ===============================================
    // TX_REFLECT_CANCEL_REQ (0x32) 수신 시 호출
    private void handleCancelReflect(byte[] data) {
        // Sends the same four-byte 0xC0 reply as the 0x32 branch and clears the stored request,
        // busy flag and reassembly buffer. It leaves lastMultiSeq and multiData as they are, so
        // accumulated multi-part bytes stay in place.
        DimmingController cancelInfo = new DimmingController(data);
        cancelInfo.setFlagA(cancelInfo.getProtocolVersion());
        cancelInfo.setFlagB(cancelInfo.getSequence());
        cancelInfo.setFlagC((byte) 0xC0);
        cancelInfo.setFlagD(cancelInfo.getCommand());
        try {
            dataOut.write(cancelInfo.toBytes(), 0, 4);
            dataOut.flush();
        } catch (IOException e) {
            Log.e("R2Client", ">>> cancelReflectProcess dos.write error (resp retry) : ", e);
        }
        clientInfo = null;
        transferBusy = false;
        pendingBuffer = null;
    }


    // 에러 코드를 담은 응답 전송, 전송 성공 여부 반환
    private boolean sendErrorResponse(byte[] data, int errorCode) {
        boolean success = false;
        // The error frame is built from the bytes of the request that triggered it, the code is
        // stored through setPayloadLength, and the whole toBytes() array is sent.
        CommandFrame errorFrame = new CommandFrame(data);
        errorFrame.setPayloadLength(errorCode);
        byte[] errByteArr = errorFrame.toBytes();
        try {
            dataOut.write(errByteArr, 0, errByteArr.length);
            dataOut.flush();
            // The result is true only if both write and flush completed; the callers in this class
            // ignore it.
            success = true;
            Log.d("R2Client", ">>> sendErrorResponse : errorcode = " + errorCode);
        } catch (IOException e) {
            Log.e("R2Client", ">>> sendErrorResponse : errorcode = " + errorCode , e);
        }
        return success;
    }

    // 요청 정보의 하위 경로와 파일명으로 대상 경로를 만들고, 기본 경로 밖을 가리키면 null 반환
    private String resolveTargetPath() {
        String fileDir;
        // clientInfo must be set, since its fields are read directly. subDir takes precedence over
        // appDir when its length is positive, and the file name is appended in both cases, so
        // subDir a and name b.txt give baseDir/a/b.txt.
        if (clientInfo.getSubDirLength() > 0) {
            fileDir = baseDir + "/" + clientInfo.getSubDir() + "/" + clientInfo.getFileName();
        } else {
            fileDir = baseDir + "/" + clientInfo.getAppDir() + "/" + clientInfo.getFileName();
        }
        try {
            // Both paths are canonicalized, which resolves dot segments and symbolic links, before
            // the prefix test, so a name containing .. is judged by where it really lands.
            String basePath = baseDir.getCanonicalPath();
            String targetPath = new File(fileDir).getCanonicalPath();
            // Appending the separator means the target must lie strictly below baseDir: with base
            // /b/files, /b/files/a passes, while /b/files2/a and /b/files itself fail. The
            // non-canonical string is returned, and it names the same file.
            if (targetPath.startsWith(basePath + File.separator)) {
                return fileDir;
            }
        } catch (IOException e) {
            Log.e("R2Client", ">>> resolveTargetPath getCanonicalPath error : ", e);
        }
        // Both a canonicalization error and a path outside baseDir end here with null, which every
        // caller treats as a failed or skipped file operation.
        Log.e("R2Client", ">>> resolveTargetPath out of base dir : " + fileDir);
        return null;
    }

    /**
     * 소켓 및 스트림 종료 시 리소스 정리
     */
    private void closeResources() {
        // Closing dataOut also closes the socket output stream it wraps, and the socket close that
        // follows ends the input stream as well.
        if (dataOut != null) {
            try {
                dataOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The fields are nulled after closing, so any later use of the streams on this handler
        // throws NullPointerException; run() returns right after calling this.
        socket = null;
        inputStream = null;
        outputStream = null;
        dataOut = null;
        pendingBuffer = null;
        readBuffer = null;

        // static 필드 baseDir는 그대로 유지
    }

}
// ═══════════════════════════════════════════════════════════════════
//  ReflectSocketHandler 끝
// ═══════════════════════════════════════════════════════════════════
