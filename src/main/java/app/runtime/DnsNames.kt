package app.runtime

// The DNS forwarder's classes under the names its legs use.
typealias DnsProber = LocalDnsServer
typealias ResolverAnswerCallback = SystemDnsCallback
typealias PreparedJob = DispatchTask
