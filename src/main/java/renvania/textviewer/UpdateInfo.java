/*
 * Runnable holder for a scraped version and change notes; subclasses supply run.
 */
package renvania.textviewer;

class UpdateInfo implements Runnable{
    public UpdateInfo(String version, String changes){
        this.version = version;
        this.changes = changes;
    }
    String version;
    String changes;
    @Override
    public void run(){}
}
