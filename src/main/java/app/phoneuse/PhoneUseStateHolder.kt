package app.phoneuse

/** A registration of phone use's setup readings with the keep-alive service's state. */
class PhoneUseStateHolder(val state: PhoneUseSetupStateHolder)
