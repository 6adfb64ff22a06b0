package renvania.textviewer;

/**
 * Carries version and change text into a posted Runnable. run() does nothing and is meant to be
 * overridden.
 */
class UpdateInfo implements Runnable{
    public UpdateInfo(String v, String wn){
        version = v;
        changes = wn;
    }
    String version;
    String changes;
    @Override
    public void run(){}
}
