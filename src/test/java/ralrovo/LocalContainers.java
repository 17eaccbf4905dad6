package ralrovo;

import java.lang.reflect.Field;

/**
 * Makes containers without the cloud, for screens that only read them: a user is set as if signed
 * in (nothing is synced or saved), and the container is put straight into the started SDK's list.
 */
public final class LocalContainers {

    private LocalContainers() {
    }

    public static Container add(String name) {
        Cloud cloud = SystemManager.shared().getCloud();
        if (cloud.getUser() == null) {
            User user = new User();
            user.setUsernameWithTag("tester+ralrovo");
            cloud.setUser(user);
        }
        try {
            Container container = new Container();
            Field field = Container.class.getDeclaredField("name");
            field.setAccessible(true);
            field.set(container, name);
            SystemManager.shared().getContainerManager().getContainers().add(container);
            return container;
        } catch (ReflectiveOperationException | ralrovo.exception.ContainerException.UserLoggedOut e) {
            throw new IllegalStateException(e);
        }
    }
}
