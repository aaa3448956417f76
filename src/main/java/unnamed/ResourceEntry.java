/*
 * Serializable, cloneable record of a named resource. The two-argument constructor stores the
 * value as path and leaves description and extra null, and markDirty raises a flag that nothing
 * here clears. clone is Object's field copy, so the copy shares the same String references and
 * dirty value.
 */
package unnamed;

import java.io.Serializable;

public class ResourceEntry implements Serializable,Cloneable {

    public String name = null;
    public String description = null;
    public String path = null;
    public String extra = null;
    public boolean dirty = false;

    public ResourceEntry(String name,String value){
        this.name = name;
        this.path = value;
    }

    public ResourceEntry(){

    }

    public void markDirty(){
        dirty = true;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }



}
