package app.welvorix;

import app.util.AppUtils;
import app.storage.Log;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * UDP pipeline. One thread sends packets, one divides incoming packets by network type, and two
 * threads process them, one per type. Packets are passed around as native handles.
 */
public class UdpTransmission {

    public final long welvorixId;
    public final Thread sendThread;
    public final BlockingQueue<Long> toSends;
    public final BlockingQueue<Long> toReSends;
    public final Thread divideThread;
    public final Thread processThread0;
    public final Thread processThread1;
    public final BlockingQueue<Long> toDivides;
    public final BlockingQueue<Long>[] toProcesses;
    public final UdpExecutors executors;
    /**
     * Volatile so that all pipeline threads see the stop request.
     */
    public volatile boolean stopped = false;

    @SuppressWarnings("unchecked")
    public UdpTransmission(long welvorixId) {
        this.welvorixId = welvorixId;
        sendThread = new Thread(new SendTask(), "UDPTransmission_sendThread");
        // Every queue holds at most 100 handles. Producers that use put block while a queue is
        // full.
        toSends = new ArrayBlockingQueue<>(100, false);
        toReSends = new ArrayBlockingQueue<>(100, false);
        divideThread = new Thread(new DivideTask());
        processThread0 = new Thread(new ProcessPacketTask(0));
        processThread1 = new Thread(new ProcessPacketTask(1));
        toDivides = new ArrayBlockingQueue<>(100, false);
        // Index 0 serves network type 1 and index 1 serves type 2, as routed by DivideTask.
        toProcesses = (BlockingQueue<Long>[]) new ArrayBlockingQueue[2];
        for (int i = 0; i < toProcesses.length; i++) {
            toProcesses[i] = new ArrayBlockingQueue<>(100, false);
        }
        executors = AppUtils.executorFactory.setupExecutorsUDPTransmission();
    }

    /**
     * toSends is always drained before toReSends, so resends wait until there are no first-time
     * sends.
     */
    public class SendTask implements Runnable {
        @Override
        public void run() {
            do {
                try {
                    Long csendPacket = toSends.poll();
                    if(csendPacket == null) {
                        csendPacket = toReSends.poll();
                        if(csendPacket == null) {
                            // Both queues are empty: wait 0.1 ms before polling again
                            Thread.sleep(0, 100000);
                            // The stop flag is checked here when idle, and in the loop condition
                            // after each send.
                            if (stopped) {
                                return;
                            }
                            continue;
                        }
                    }

                    long nanoTime = System.nanoTime();
                    if (Log.isEnabled()) {
                        Log.warn("[DEBUG]", "call CCall.getInterface().sendPacketUDPTransmission " + nanoTime + " csendPacket:" + csendPacket);
                    }
                    AppUtils.welvorixNative.sendPacketUDPTransmission(welvorixId, csendPacket);
                    if (Log.isEnabled()) {
                        Log.warn("[DEBUG]", "call CCall.getInterface().finishSendUDPTransmission " + nanoTime + " csendPacket:" + csendPacket);
                    }
                    // Follows the send call, so the native side learns of completion only after
                    // the send has returned.
                    AppUtils.welvorixNative.finishSendUDPTransmission(csendPacket);
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (!stopped);
        }
    }

    public class DivideTask implements Runnable {
        public final void divide(long cpacket) {
            try {
                // The type decides the target queue. For a type other than 1 or 2, the handle is
                // not queued at all.
                byte netType = AppUtils.welvorixNative.dividePacketUdpTransmission(cpacket);
                switch (netType) {
                    case 1:
                        // put blocks while that process queue holds 100 handles, which stalls all
                        // dividing.
                        toProcesses[0].put(cpacket);
                        break;
                    case 2:
                        toProcesses[1].put(cpacket);
                        break;
                    default:
                        if (Log.isEnabled()) {
                            Log.debug("UDPTransmission", "dividePacket: netType is wrong.");
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            boolean next;
            // Runs until interrupted. Unlike the other loops, this one never checks the stop flag.
            do {
                try {
                    divide(toDivides.take());
                    next = true;
                } catch (InterruptedException e) {
                    next = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    next = true;
                }
            } while(next);
        }
    }

    public class ProcessPacketTask implements Runnable {
        public int index;

        public ProcessPacketTask(int index) {
            this.index = index;
        }

        @Override
        public void run() {
            boolean next;
            do {
                try {
                    Long procPacket = toProcesses[index].take();

                    AppUtils.welvorixNative.processPacketUDPTransmission(welvorixId, index, procPacket);

                    // After each packet, a backlog of more than 90 of the 100 slots is discarded
                    // entirely, so the queue does not stay near full.
                    if(toProcesses[index].size() > 90) {
                        toProcesses[index].clear();
                        if (Log.isEnabled()) {
                            Log.log("UDPTransmission", "toProcesses[" + index + "].size() > 90 !");
                        }
                    }

                    // The stop flag is read only after a packet has been taken, so a stopped
                    // thread can stay blocked in take() until another packet arrives.
                    next = !stopped;
                } catch (InterruptedException e) {
                    next = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    next = !stopped;
                }
            } while (next);
        }
    }

    /**
     * Processes one V1 packet. It does nothing if the transmission has already stopped.
     */
    public class PacketV1Task implements Runnable {
        public final long packetId;
        public final boolean isV1;

        public PacketV1Task(long packetId, boolean isV1) {
            this.packetId = packetId;
            this.isV1 = isV1;
        }

        @Override
        public void run() {
            if (stopped) {
                return;
            }
            AppUtils.welvorixNative.packetV1ProcessUDPTransmission(welvorixId, packetId, isV1);
        }
    }
}
