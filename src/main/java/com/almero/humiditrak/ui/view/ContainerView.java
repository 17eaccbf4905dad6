/*
 * Screen contract for listing containers: shows title and name, toggles the empty state, and shows
 * or refreshes the bound container list.
 */
package com.almero.humiditrak.ui.view;

import ralrovo.Container;

import java.util.List;

public interface ContainerView extends BaseView {
    public void showContainerTitle(String containerTitle);

    public void showContainerName(String containerName);

    public void showEmpty();

    public void hideEmpty();

    public void showContainers(List<Container> bindedContainers);

    public void updateContainers(List<Container> bindedContainers);
}
