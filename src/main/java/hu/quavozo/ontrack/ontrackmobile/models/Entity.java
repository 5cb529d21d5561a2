/*
 * Base model carrying an id that Gson maps to the JSON key "_id", with equality by id and a static
 * helper that compares values while treating null and the empty string alike.
 */
package hu.quavozo.ontrack.ontrackmobile.models;

import com.google.gson.annotations.SerializedName;

public class Entity {
    @SerializedName("_id")
    protected String id;

    public Entity() {
    }

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }


    /**
     * Two null ids count as the same; a null argument gives false, even when this id is null.
     */
    public boolean hasSameId(Entity p){
        if (this.id == null && p != null && p.id == null) return true;
        else if (this.id != null && p != null){
            return this.id.equals(p.id);
        }
        return false;
    }

    /**
     * Any mix of null and "" counts as equal, so eq(null, "") is true while eq("", "a") is false;
     * other pairs go to obj1.equals.
     */
    public static boolean eq(Object obj1, Object obj2){
        if (obj1 == null || "".equals(obj1)){
            return obj2 == null || "".equals(obj2);
        } else if (obj2 == null || "".equals(obj2)){
            return false;
        }else {
            return obj1.equals(obj2);
        }
    }

    @Override
    public String toString() {
        return "Entity{" +
                "id='" + id + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Entity)) return false;

        Entity entity = (Entity) o;

        return id != null ? id.equals(entity.id) : entity.id == null;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
