package com.solsarel.base;

import com.solsarel.util.annotations.Label;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.TableGenerator;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Basic entity-bean superclass. Contains properties and behavior common to all
 * business entities.
 */
@MappedSuperclass
@XmlRootElement
public class LoomSerializableImpl implements LoomSerializable {

    /**
     * Kept fixed so serialized instances stay readable while the class shape is unchanged.
     */
    private static final long serialVersionUID = 5656264896352861271L;

    /**
     * The name of the general table id generator.
     */
    public static final String GEN_NAME = "timGen";

    /**
     * The name of the table, where the last generated id is saved.
     */
    public static final String GEN_TABLE = "tim_sequence";

    /**
     * The column, where the name of the generator is saved.
     */
    public static final String GEN_COL_NAME = "col_name";

    /**
     * The column, where the current index of the generator is saved.
     */
    public static final String GEN_COL_VALUE = "next_val";

    /**
     * The name of the id-generator for distinction of generator rows.
     */
    public static final String GEN_ID = "id";

    /**
     * The allocation size is the amount of generated ids, which is retrieved at
     * one time by the generator.
     */
    public static final int GEN_ALLOC = 50;

    /** The className. */
    private String className;

    /**
     * The name of the entity. Is used for there representation in a tree.
     *
     */
    private String name;

    /** The id of the entity. */
    private Long id;

    /**
     * Creates a new entity and sets the className member variable.
     */
    public LoomSerializableImpl() {
        // getClass() is the runtime subclass, so each entity records its own simple name, not this
        // base class.
        this.setClassName(this.getClass().getSimpleName());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transient
    public String getClassName() {
        // Transient: the class name is rebuilt in the constructor and never mapped to a column.
        return className;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Id
    @TableGenerator(allocationSize = GEN_ALLOC, name = GEN_NAME,
        pkColumnName = GEN_COL_NAME, pkColumnValue = GEN_ID,
        table = GEN_TABLE, valueColumnName = GEN_COL_VALUE)
    @GeneratedValue(strategy = GenerationType.TABLE, generator = GEN_NAME)
    @Column(name = "ID_")
    @Label(de = "Id", en = "Id")
    public Long getId() {
        // Ids come from the shared table generator; the row keyed by GEN_ID in GEN_TABLE holds the
        // next value and is advanced by GEN_ALLOC, so one table round trip yields up to 50 ids.
        return id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Column(name = "NAME_")
    @Label(de = "Name", en = "Name")
    public String getName() {
        return name;
    }

    /**
     * Sets the classname member variable.
     *
     * @param strClassNameGot
     *            Parameter
     */
    @Override
    public void setClassName(String strClassNameGot) {
        this.className = strClassNameGot;
    }

    /**
     * Sets the long id of this entity.
     *
     * @param idGot
     *            Parameter
     */
    @Override
    public void setId(Long idGot) {
        this.id = idGot;
    }

    /**
     * Sets the name of this entity.
     *
     * @param strNameGot
     *            Parameter
     */
    @Override
    public void setName(String strNameGot) {
        name = strNameGot;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        // A null argument is never equal.
        if (obj == null) {
            return false;
        }

        // A LoomSerializable is equal to one of the same class and id, matching hashCode; unsaved
        // ones (no id) of one class compare by name. A null name is only equal to itself.
        if (LoomSerializable.class.isAssignableFrom(obj.getClass())) {
            LoomSerializable other = (LoomSerializable) obj;
            if (obj == this) {
                return true;
            }
            if (this.getClassName() == null || !this.getClassName().equals(other.getClassName())) {
                return false;
            }
            if (this.getId() != null || other.getId() != null) {
                return this.getId() != null && this.getId().equals(other.getId());
            }
            return this.getName() != null && this.getName().equals(other.getName());
        }

        // Non-entity arguments fall back to identity comparison.
        return super.equals(obj);
    }

    /**
     * returns the hash of this class and id in order to minimize collisions.
     *
     * @return Result
     */
    @Override
    public final int hashCode() {
        // Hashes class name and id, as equals compares them, so equal objects share a hash.
        // Before an id is assigned the string holds "null", for example "Foo[null]", so
        // unsaved instances of one class all collide.
        String strHash = getClassName() + "[" + getId() + "]";
        return strHash.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return getClassName() + "[" + getId() + "]";
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    @Transient
    public String getTreeNodeName() {
        // Tree nodes show the entity name.
        return getName();
    }
}
