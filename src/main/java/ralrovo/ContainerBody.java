package ralrovo;

import com.google.a.a.c_2;

/**
 * Request body for the cloud. The annotation values are the JSON keys, so they must match the
 * server's names.
 */
class ContainerBody {
    @c_2(a = "containerId")
    public String identifier;
    /**
     * These defaults only hold until the constructor overwrites them, which can leave fields null.
     */
    @c_2(a = "name")
    public String name = "";
    @c_2(a = "appName")
    public String type = "";
    @c_2(a = "containerType")
    public String containerType;
    @c_2(a = "contents")
    public String metadataString = "";
    @c_2(a = "ownerUsername")
    public String ownerUsername = "";

    ContainerBody(Container container) {

        this.identifier = container.getIdentifier();
        this.name = container.getName();
        this.type = container.getCreator();
        this.containerType = container.getContainerType();
        // The metadata goes out as its toString text. It stays "" when the container has none.
        if (container.getFullMetadata() != null)
            this.metadataString = container.getFullMetadata().toString();
        this.ownerUsername = container.getOwnerUsernameWithTag();
    }
}
