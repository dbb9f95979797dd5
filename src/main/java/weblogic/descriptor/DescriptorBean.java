package weblogic.descriptor;

/**
 * A bean of a descriptor tree. Beans name their parent through this type.
 */
public interface DescriptorBean {
}
