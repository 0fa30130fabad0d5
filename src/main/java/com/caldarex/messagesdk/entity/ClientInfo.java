package com.caldarex.messagesdk.entity;

/**
 * The client part of a register request; the calls give it no fields.
 */
public class ClientInfo {
}
