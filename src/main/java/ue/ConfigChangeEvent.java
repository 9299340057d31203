package ue;

/** EventBus event: the account's configuration changed (Home listens for it). */
public class ConfigChangeEvent {
}
