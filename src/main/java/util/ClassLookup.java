package util;

public  class ClassLookup {
    /**
     * Returns the class of the given name, loaded as Class.forName does.
     */
    public static Class lookup(String name) throws ClassNotFoundException {
        return Class.forName(name);
    }
}
