// Stand-in for the ad SDK's contract (ad serving) request task.
package com.ixridor.sdk.network.tasks;

import com.ixridor.sdk.network.entities.AdServingEntity;
import com.ixridor.sdk.network.network.NetworkRequest;
import com.ixridor.sdk.network.network.NetworkTask;

public class ContractNetworkTask extends NetworkTask<AdServingEntity> {

    private String jsonEntity;
    private boolean customDataSet;

    public ContractNetworkTask(String urlProperties) {
        super(NetworkRequest.Method.POST, urlProperties, AdServingEntity.class);
    }

    /**
     * In this stub the body is only stored and never sent.
     */
    public void setJsonEntity(String jsonEntity) {
        this.jsonEntity = jsonEntity;
    }

    public void setCustomDataSet(boolean customDataSet) {
        this.customDataSet = customDataSet;
    }
}
