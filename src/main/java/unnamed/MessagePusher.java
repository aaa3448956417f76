package unnamed;

public class MessagePusher extends Thread {

	public MessagePusher() {
		this.setPriority(8);
		this.start();
	}

	@Override
	public void run() {
		ThreadCounter.activeThreads++;
		boolean isRunning = true;
		int burstCount = 0;

		while (isRunning) {
			try {
				if (QueueManager.getInstance().size() > 0) {
					ItemRecord record = (ItemRecord) (QueueManager.getInstance()).dequeue();
					pushToClients(record);
					burstCount++;
					if (burstCount >= 60) {
						burstCount = 0;
						pause(2);
					}
					record = null;
				} else {
					pause(5);
				}
			} catch (Exception e) {
				e.printStackTrace();
				pause(5);
			}
		}

		ThreadCounter.activeThreads--;
	}

	private final void pushToClients(ItemRecord record) {
		Object client = null;
		try {
			if (ServerConfig.serverType == 2 || ServerConfig.serverType == 20) {
				// wait until at least one client is registered
				while (ClientRegistry.getInstance().getClients().size() == 0) {
					pause(100);
				}
			}
			for (int i = 0; i < ClientRegistry.getInstance().getClients().size(); i++) {
				try {
					client = ClientRegistry.getInstance().getClients().get(i);
					if (client != null) {
						AppConfig.getInstance().getListener().routePacket((ClientConnection) client, record);
						client = null;
					}
				} catch (Exception e) {
					LogManager.logServer("Error 1 @ PUSHER " + e.toString());
				}
			}
		} catch (Exception ex) {
			LogManager.logServer("Error 2 @ PUSHER " + ex.toString());
		}
		client = null;
	}

	public static void broadcast(ItemRecord record) {
		for (int i = 0; i < ClientRegistry.getInstance().getClients().size(); i++) {
			ClientConnection client = (ClientConnection) ClientRegistry.getInstance().getClients().get(i);
			if (client != null) {
				AppConfig.getInstance().getListener().routePacket(client, record);
			}
		}
	}

	public static void sendToMatching(String message, String destComp, String destUser) {
		ClientConnection client = null;
		String[] parts = null;
		if (destUser != null) {
			parts = destUser.split("\\|");
		}
		for (int i = 0; i < ClientRegistry.getInstance().getClients().size(); i++) {
			client = (ClientConnection) ClientRegistry.getInstance().getClients().get(i);
			if (client != null) {
				if (client.getClientType() == 6) {
					if (client.extraFour.equalsIgnoreCase(destComp)) {
						client.enqueueOutput(message);
					}
				} else if (!client.chunked) {
					try {
						if (parts != null) {
							for (int y = 0; y < parts.length; y++) {
								if (parts[y].equalsIgnoreCase(client.userName)) {
									client.enqueueOutput(message);
									break;
								}
							}

							client = null;
						} else {
							client.enqueueOutput(message);
						}
					} catch (Exception _ex) {
					}
				}
			}
		}
		client = null;
	}

	public static void routeMessage(ItemRecord record, BroadcastMessage msg) {
		ClientConnection client = null;
		for (int i = 0; i < ClientRegistry.getInstance().getClients().size(); i++) {
			client = (ClientConnection) ClientRegistry.getInstance().getClients().get(i);
			if (client != null) {
				if (client.chunked) {
					if (msg.msgType == 1) {
						if (msg.destComp.equalsIgnoreCase(client.extraTwo)) {
							try {
								AppConfig.getInstance().getListener().routePacket(client, record);
								if (ServerConfig.serverType == 5) {
									BroadcastMessageListener.getInstance().updateStatus(msg.messageId, 1);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					} else
					if (msg.msgType == 3) {
						if (msg.destComp.equalsIgnoreCase(client.getUserName())) {
							try {
								AppConfig.getInstance().getListener().routePacket(client, record);
								if (ServerConfig.serverType == 5) {
									BroadcastMessageListener.getInstance().updateStatus(msg.messageId, 1);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}

				} else if (client.clientType == 8) {
					AppConfig.getInstance().getListener().routePacket(client, record);
				}
			}
		}
		client = null;
	}

	private final void pause(int millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception e) {
		}
	}

	public static void processCommand(String commandReq) {
		// in case of:
		// key;EXCHANGE<24>TYPE<25>VALUE
		// OR
		// *;EXCHANGE<24>TYPE<25>VALUE

		String[] parts = commandReq.split(";");
		if (parts != null && parts.length > 0) {
			String desiredId = parts[0].trim();
			ClientConnection client = null;
			if (desiredId.equalsIgnoreCase("*")) {
				client = null;

				for (int i = 1; i < parts.length; i++) {
					if (parts[i].trim() != null && !(parts[i].trim().equals(""))) {
						String[] subparts = parts[i].split(Character.toString((char) 24));
						if (subparts != null && subparts.length == 2) {
							String exchange = subparts[0];
							subparts = subparts[1].split(Character.toString((char) 25));
							if (subparts != null && subparts.length == 2) {
								int type = -1;
								try {
									type = Integer.parseInt(subparts[0].trim());
								} catch (NumberFormatException nfe) {
									continue;
								}
								String value = subparts[1].trim();

								Object[] clients = ClientRegistry.getInstance().getClients().toArray();
								TextBuffer message = new TextBuffer();
								Object record = null;
								switch (type) {
								case 1:

									message.append(Short.valueOf((short) 98));
									message.append("\u0002");
									message.append(exchange);

									client = null;
									for (int x = 0; x < clients.length; x++) {
										client = (ClientConnection) clients[x];
										if (client != null) {
											if (client.chunked && client.extraTwo.equalsIgnoreCase(value)) {
												record = new ItemRecord(1, null, null, message.toString(), 0);
												AppConfig.getInstance().getListener().routePacket(client, (ItemRecord) record);
											} else if (client.clientType == 8) {
												record = new ItemRecord(1, null, null, "98\u0002*;" + parts[i], 0);
												AppConfig.getInstance().getListener().routePacket(client, (ItemRecord) record);
											}
										}
									}
									record = null;
									client = null;
									clients = null;
									message = null;
									break;

								case 2: // all chunked clients
									// send to adapters as well

									message.append(Short.valueOf((short) 98));
									message.append("\u0002");
									message.append(exchange);

									client = null;
									for (int x = 0; x < clients.length; x++) {
										client = (ClientConnection) clients[x];
										if (client != null) {
											if (client.clientType == 8) {
												record = new ItemRecord(1, null, null, "98\u0002*;" + parts[i], 0);
												AppConfig.getInstance().getListener().routePacket(client, (ItemRecord) record);
											} else if (client.chunked) {
												record = new ItemRecord(1, null, null, message.toString(), 0);
												AppConfig.getInstance().getListener().routePacket(client, (ItemRecord) record);
											}
										}
									}
									record = null;
									client = null;
									clients = null;
									message = null;
									break;

								case 3: // by user name

									message.append(Short.valueOf((short) 98));
									message.append("\u0002");
									message.append(exchange);

									client = null;
									for (int x = 0; x < clients.length; x++) {
										client = (ClientConnection) clients[x];
										if (client != null) {
											if (client.chunked && client.getUserName().equalsIgnoreCase(value)) {
												record = new ItemRecord(1, null, null, message.toString(), 0);
												AppConfig.getInstance().getListener().routePacket(client, (ItemRecord) record);
											} else if (client.clientType == 8) {
												record = new ItemRecord(1, null, null, "98\u0002*;" + parts[i], 0);
												AppConfig.getInstance().getListener().routePacket(client, (ItemRecord) record);
											}
										}
									}
									record = null;
									client = null;
									clients = null;
									message = null;
									break;

								case 4: // by tenant code
									// send to chunked clients
									// send to adapters as well
									message.append(Short.valueOf((short) 98));
									message.append("\u0002");
									message.append(exchange);

									client = null;
									for (int x = 0; x < clients.length; x++) {
										client = (ClientConnection) clients[x];
										if (client != null) {
											if (ServerConfig.cmId.equalsIgnoreCase(value)) {
												if (client.chunked) {
													record = new ItemRecord(1, null, null, message.toString(), 0);
													AppConfig.getInstance().getListener().routePacket(client, (ItemRecord) record);
												} else if (client.clientType == 8) {
													String filter = buildFilterSpec(parts[i]);
													record = new ItemRecord(1, null, null, "98\u0002*;" + filter, 0);
													AppConfig.getInstance().getListener().routePacket(client, (ItemRecord) record);
												}
											} else if (client.clientType == 8) {
												record = new ItemRecord(1, null, null, "98\u0002*;" + parts[i], 0);
												AppConfig.getInstance().getListener().routePacket(client, (ItemRecord) record);
											}
										}
									}
									record = null;
									client = null;
									clients = null;
									message = null;
									break;
								}
							}
						}
					}
				}
			} else {
				client = ClientRegistry.getInstance().getByKey(desiredId);
				if (client != null) {
					TextBuffer message = null;

					message = new TextBuffer();
					message.append(Short.valueOf((short) 98));
					message.append("\u0002");

					for (int i = 1; i < parts.length; i++) {
						if (parts[i].trim() != null && !(parts[i].trim().equals(""))) {
							String[] subparts = parts[i].split(Character.toString((char) 24));
							if (subparts != null && subparts.length == 2) {
								String exchange = subparts[0];
								subparts = subparts[1].split(Character.toString((char) 25));
								if (subparts != null && subparts.length == 2) {
									int type = -1;
									try {
										type = Integer.parseInt(subparts[0].trim());
									} catch (NumberFormatException nfe) {
										continue;
									}
									String value = subparts[1].trim();

									switch (type) {
									case 1:

										if (client.extraTwo.equalsIgnoreCase(value)) {
											message.append(exchange);
											message.append(Character.toString((char) 24));
										}
										break;

									case 2:
										message.append(exchange);
										message.append(Character.toString((char) 24));
										break;

									case 3:

										if (client.getUserName().equalsIgnoreCase(value)) {
											message.append(exchange);
											message.append(Character.toString((char) 24));
										}
										break;

									case 4:

										if (ServerConfig.cmId.equalsIgnoreCase(value)) {
											// add exchange
											message.append(exchange);
											message.append(Character.toString((char) 24));
										}
										break;
									}
									subparts = null;
									subparts = null;
									subparts = null;
								}
							}
						}
					}
					ItemRecord record = null;
					record = new ItemRecord(1, null, null, message.toString(), 0);
					AppConfig.getInstance().getListener().routePacket(client, record);
					record = null;
					message = null;
				} // end of single client

				// broadcast to all adapters
				else {
					ClientConnection adapter = null;
					Object[] clients = ClientRegistry.getInstance().getClients().toArray();
					ItemRecord record = null;

					for (int i = 0; i < clients.length; i++) {
						adapter = (ClientConnection) clients[i];
						if (adapter != null && adapter.clientType == 8) {
							record = new ItemRecord(1, null, null, "98\u0002" + commandReq, 0);
							AppConfig.getInstance().getListener().routePacket(adapter, record);
						}
					}
				}
			}
		}
	}

	private static String buildFilterSpec(String orig) {
		TextBuffer buffer = new TextBuffer();
		buffer.append(orig);
		// find index of last occurrence of ASCII 24
		int index = orig.lastIndexOf(Character.toString((char) 24));
		// delete substring to the right of last occurrence
		buffer.delete(index + 1, orig.length());
		// append the filter suffix
		buffer.append(Integer.valueOf((int) 2));
		buffer.append(Character.toString((char) 25));
		buffer.append("*");

		return buffer.toString();
	}
}
