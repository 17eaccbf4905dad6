/*
 * Gson body mapping a Container onto the server's JSON names: the creator is sent as appName and
 * the full metadata, as text, as contents.
 */
package ralrovo;

import com.google.gson.annotations.SerializedName;

class ContainerBody {
    @SerializedName("containerId")
    public String identifier;
    @SerializedName("name")
    public String name = "";
    @SerializedName("appName")
    public String type = "";
    @SerializedName("containerType")
    public String containerType;
    @SerializedName("contents")
    public String metadataString = "";
    @SerializedName("ownerUsername")
    public String ownerUsername = "";

    ContainerBody(Container container) {

        this.identifier = container.getIdentifier();
        this.name = container.getName();
        this.type = container.getCreator();
        this.containerType = container.getContainerType();
        // Without metadata, contents keeps its empty-string default instead of becoming null.
        if (container.getFullMetadata() != null)
            this.metadataString = container.getFullMetadata().toString();
        this.ownerUsername = container.getOwnerUsernameWithTag();
    }
}
