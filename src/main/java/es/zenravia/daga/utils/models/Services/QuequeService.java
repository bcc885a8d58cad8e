package es.zenravia.daga.utils.models.Services;

import android.app.Activity;

import es.zenravia.daga.utils.models.Command;
import es.zenravia.daga.utils.models.EventBusEvents.PerformNextCommandEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class QuequeService {
    /**
     * An internal buffer that stores the commands before they are
     * actually sent. This is to make sure that no command is sent
     * before the previous command has received its response.
     */
    private final List<Command> mCommandQueue = new ArrayList<>();
    /**
     * Flag that is set when a command is being processed that is waiting to
     * receive a response.
     */
    private boolean mWaitingCommandResponse = false;

    /**
     * Clears the previous command queque state and sets it ready for its initial use
     */
    public void initialize(){
        mCommandQueue.clear();
        mWaitingCommandResponse = false;
    }

    /*
     * Queues the command; commands longer than 20 bytes are queued the same way.
     */
    void sendCommandToConnectedMachine(Command command, Activity activity) {
        // Both branches queue the command, so the 20-byte check does not change what happens.
        if (command.getData().length > 20) {
            // 'data bigger that the maximum allowed by the characteristic'
            queueCommand(command, activity);
        } else {
            queueCommand(command, activity);
        }
    }

    /**
     * Adds a new command to the end of the queue and sends the next one if
     * no response is currently being awaited.
     */
    private void queueCommand(Command command, Activity activity) {
        synchronized (mCommandQueue) {
            mCommandQueue.add(command);
        }

        // if no response is being awaited, send the next command.
        if (!mWaitingCommandResponse) {
            dequeCommand(activity);
        }
        // The flag is set whether or not a command was just sent. Later commands only go out after
        // setmWaitingCommandResponse(false) and another dequeCommand.
        mWaitingCommandResponse = true;
    }

    void setmWaitingCommandResponse(boolean mWaitingCommandResponse) {
        this.mWaitingCommandResponse = mWaitingCommandResponse;
    }

    /**
     * Moves type 3 commands to the end of the queue, then retrieves the next
     * command and sends it if no response is being awaited.
     */
    synchronized void dequeCommand(final Activity activity) {
        synchronized (mCommandQueue) {

            try {
                // The sort places type 3 commands after the others. If the sort throws, the
                // exception is printed and the queue keeps its current order.
                Collections.sort(mCommandQueue, new Comparator<Command>() {
                    @Override
                    public int compare(Command commandA, Command commandB) {
                        if (commandA.getType() == Command.WRITE_D && commandB.getType() != Command.WRITE_D) {
                            return 1;
                        } else {
                            if (commandA.getType() == Command.WRITE_D && commandB.getType() == Command.WRITE_D) {
                                return 0;
                            } else {
                                if (commandA.getType() != Command.WRITE_D && commandB.getType() == Command.WRITE_D) {
                                    return -1;
                                } else {
                                    return 0;
                                }
                            }
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Nothing is taken while a response is awaited. The head is removed before sending so
            // it cannot be sent twice; the inner lock is on the same monitor and is reentrant.
            if (mCommandQueue.size() > 0 && !mWaitingCommandResponse) {
                final Command command = mCommandQueue.get(0);

                synchronized (mCommandQueue) {
                    mCommandQueue.remove(0);
                }

                sendCommand(command, activity);
            }
        }
    }

    /**
     * Reverses the current order. dequeCommand sorts again before taking the head.
     */
    void setupForDays(){
        synchronized (mCommandQueue) {
            Collections.reverse(mCommandQueue);
        }
    }

    /**
     * The event is posted from the activity's UI thread.
     */
    void sendCommand(final Command command, Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new PerformNextCommandEvent(command));
            }
        });
    }

    /**
     * The size is read without taking the queue lock.
     */
    int remaining(){
        return mCommandQueue.size();
    }

}
