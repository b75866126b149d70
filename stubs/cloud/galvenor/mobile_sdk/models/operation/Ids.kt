// Stand-in for the push SDK's operation Ids model (cloud.galvenor.mobile_sdk.models.operation.Ids).
package cloud.galvenor.mobile_sdk.models.operation

class Ids
