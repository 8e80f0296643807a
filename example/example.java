import oracle.ias.cache.*;

/**
 * The SYNOPSIS of CacheAccess, run: an object loaded by its fault handler, its status, and an
 * instance from a pool. See the README for the command.
 */
public class example {
    public static void main(String[] args) {
        try {
            CacheAccess ca = CacheAccess.getAccess();
            Attributes attr = new Attributes();
            attr.setAbsTimeout(20000);
            attr.setFaultMode(Cache.FAULT_AUTO_CREATION);
            attr.setFaultHandler("examplehandler");
            ca.defineObject(new String("exampleobj"), attr);

            ObjectStatus stat = ca.getStatus(new String("exampleobj"));
            System.out.println("getStatus: " + stat);

            Object ob = ca.get(new String("exampleobj"));
            System.out.println("get: " + ob);
            ca.put(new String("example"), new String("exampleobj"));

            PoolInstanceFactory factory = new poolInstanceFactory1();
            attr = new Attributes();
            attr.setFaultMode(Cache.FAULT_ON_DEMAND);
            ca.createPool("examplepool", factory, attr, 0, 10);
            PoolAccess pa = ca.getPool("examplepool");
            Object ob2 = pa.get();
            System.out.println("PoolAccess.get: " + ob2);

            if (pa != null) pa.close();
            if (ca != null) ca.close();

        } catch (Exception e) {
            System.out.println(e);
        }
    }
}

/**
 * The fault handler of exampleobj
 */
class examplehandler implements FaultHandler {
    public Object handleFault(Object name, Object context) {
        return "value of " + name + " loaded at " + new java.util.Date();
    }
}

/**
 * Makes the instances of examplepool
 */
class poolInstanceFactory1 implements PoolInstanceFactory {
    private int count = 0;

    public Object createInstance() {
        return new StringBuffer("instance " + (++count));
    }

    public void destroyInstance(Object instance) {
    }
}
