/*
 * Abstract Runnable carrying a fixed position and delay plus an active flag that starts true, is
 * cleared by stop and read by running; subclasses supply run.
 */
package dormerex.bildschirm_cloud.controllers;

public abstract class mRunnable implements Runnable{

    public mRunnable(int position, int delayed){
        this.position = position;
        this.delayed = delayed;
    }

    public void stop(){
        active = false;
    }

    public boolean running(){
        return active;
    }

    public int getName(){
        return hashCode();
    }

    @Override
    public abstract void run();

    /** @noinspection CanBeFinal*/
    public final int position, delayed;
    private boolean active = true;
}
