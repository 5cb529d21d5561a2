// Stand-in for the courier app's server, which can't be had here (see README). It speaks what the
// app sends and reads: the HTTP API and the socket.io events. Its state lives in memory, loaded
// from data.json (or the file given as second argument), and every answer is computed from it.
// Usage: node server.js PORT [DATA_FILE]; it listens on 127.0.0.1 and prints "listening PORT".
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const { Server } = require('socket.io');

const port = Number(process.argv[2] || 0);
const state = JSON.parse(fs.readFileSync(process.argv[3] || path.join(__dirname, 'data.json'), 'utf8'));
const sessions = {};          // sid -> { userId, accountId }
const seenEvents = new Set(); // type + eventTimestamp of applied client events
const images = [];            // uploaded images
const faults = { holdAcks: 0, failUploads: 0, messagesDelayMs: 0 }; // set by a test through /debug/faults
const deliveries = [];        // type@eventTimestamp of every client event that arrived
let dispatcher;               // applies a change made by the dispatcher, as a client event

const byId = (list, id) => list.find((x) => x._id === id);
const newId = () => crypto.randomBytes(12).toString('hex');
const user = (s) => byId(state.users, s.userId);
const publicUser = (u) => ({ _id: u._id, commonUserId: u.commonUserId, displayName: u.displayName,
  storekeeper: !!u.storekeeper, subcontractorId: u.subcontractorId || null });
const accountsOf = (u) => u.accounts.map((id) => byId(state.accounts, id));

function versionBelow(v, min) {
  const a = String(v).split('.').map(Number), b = String(min).split('.').map(Number);
  for (let i = 0; i < b.length; i++) {
    if ((a[i] || 0) !== b[i]) return (a[i] || 0) < b[i];
  }
  return false;
}

function sessionOf(req) {
  const m = /(?:^|;\s*)sid=([0-9a-f]+)/.exec(req.headers.cookie || '');
  return m ? sessions[m[1]] : undefined;
}

function send(res, status, body, headers) {
  res.writeHead(status, Object.assign({ 'Content-Type': typeof body === 'string' ? 'text/plain; charset=utf-8' : 'application/json; charset=utf-8' }, headers));
  res.end(typeof body === 'string' ? body : JSON.stringify(body));
}

// A login of user u: one account logs in at once, several are offered for choosing.
function login(res, query, u) {
  if (versionBelow(query.get('versionName') || '0', state.minMobileVersion)) {
    return send(res, 400, { success: false, error: 'UNSUPPORTED_MOBILE_VERSION' });
  }
  if (u.accessDenied) return send(res, 403, { success: false, error: 'access_denied' });
  const sid = crypto.randomBytes(16).toString('hex');
  const accounts = accountsOf(u);
  sessions[sid] = { userId: u._id, accountId: accounts.length === 1 ? accounts[0]._id : null };
  const body = { success: true, hasSession: false, user: publicUser(u) };
  if (accounts.length === 1) body.account = accounts[0]; else body.accounts = accounts;
  send(res, 200, body, { 'Set-Cookie': `sid=${sid}; Path=/; HttpOnly` });
}

// A task's kind and state as the app's models tell them: deliveries (TO_...) and pickups (FROM_...);
// an end state is st200, st300, an error (re...) or a success with a remark (no...).
const isDelivery = (t) => /^(TO_CUSTOMER|TO_SPEDITOR|TO_SENDER|Delivery)$/i.test(t.type || '');
const isPickup = (t) => /^(FROM_SENDER|FROM_CUSTOMER|FROM_SPEDITOR|Pickup)$/i.test(t.type || '');
const isCompleted = (t) => /^(st200|st300|re|no)/i.test(((t.statuses || []).slice(-1)[0] || {}).code || '');
// A return task (returnOf) carries its shipment's returnedCargo, every other task its cargo.
function cargoOfTask(t) {
  const sh = shipment(t.shipmentId);
  return (t.returnOf ? sh.returnedCargo : sh.cargo) || {};
}
const kgOf = (t) => Number(cargoOfTask(t).kg) || 0;

// A run with its task counts and weights, computed from its tasks.
function withFigures(vs) {
  const tasks = state.shipmentTasks.filter((t) => t.vehicleShipmentId === vs._id);
  const down = tasks.filter(isDelivery), up = tasks.filter(isPickup);
  const kg = (list) => Math.round(list.reduce((sum, t) => sum + kgOf(t), 0));
  return Object.assign({}, vs, { downCount: down.length, completedDownCount: down.filter(isCompleted).length, downWeight: kg(down),
    upCount: up.length, completedUpCount: up.filter(isCompleted).length, upWeight: kg(up) });
}

// A shipment with the driver, run name and plates of its pickup (FROM_...) and delivery (TO_...) runs.
function withPhases(sh) {
  const phases = {};
  state.shipmentTasks.filter((t) => t.shipmentId === sh._id).forEach((t) => {
    const vs = byId(state.vehicleShipments, t.vehicleShipmentId);
    const phase = /^FROM_/i.test(t.type || '') ? 'pickup' : /^TO_/i.test(t.type || '') ? 'delivery' : null;
    if (!vs || !phase) return;
    phases[phase + 'Driver'] = vs.driverName;
    phases[phase + 'VSName'] = vs.name;
    phases[phase + 'PlateNumber'] = (byId(state.vehicles, vs.vehicle_id) || {}).plateNumber;
    phases[phase + 'TrailerPlateNumber'] = (byId(state.trailers, vs.trailer_id) || {}).plateNumber;
  });
  return Object.assign({}, sh, phases);
}

// The runs, shipments and tasks that a user sees on a day: a driver sees the runs he drives.
function dayData(s, date, withChanges) {
  const u = user(s);
  const settings = state.accountSettings[s.accountId] || {};
  const day = date.slice(0, 10);
  const runs = state.vehicleShipments.filter((vs) => vs.accountId === s.accountId
    && (!vs.day || vs.day === day) && (u.storekeeper || settings.canViewAllVehicleShipments || vs.driver_id === u._id));
  const runIds = new Set(runs.map((vs) => vs._id));
  const tasks = state.shipmentTasks.filter((t) => runIds.has(t.vehicleShipmentId));
  const shipmentIds = new Set(tasks.map((t) => t.shipmentId));
  const toMobile = {
    vehicleShipments: runs.map((vs) => Object.assign(withFigures(vs), withChanges ? {} : { dispatcherChanges: undefined })),
    shipments: state.shipments.filter((sh) => shipmentIds.has(sh._id)).map(withPhases),
    shipmentTasks: tasks,
    speditorTakeOverFinished: state.speditorTakeOverFinished,
    groupTakeOverFinished: state.groupTakeOverFinished,
    itemList: state.itemList.filter((i) => state.shipments.some((sh) => shipmentIds.has(sh._id) && sh.waybill === i.waybill)),
  };
  if (withChanges) runs.forEach((vs) => { delete vs.dispatcherChanges; }); // told once, on refresh
  return toMobile;
}

// Shipments of the goods to receive, each with its task of the asked types.
function goods(types, shipmentIds) {
  return state.shipmentTasks.filter((t) => (!types || types.includes(t.type)) && (!shipmentIds || shipmentIds.includes(t.shipmentId)))
    .map((t) => Object.assign(withPhases(byId(state.shipments, t.shipmentId) || {}), { externalShipmentTask: t }))
    .filter((sh) => sh._id);
}

function parseMultipart(req, body) {
  const boundary = /boundary=(.+)$/.exec(req.headers['content-type'] || '');
  const parts = {};
  if (!boundary) return parts;
  const text = body.toString('latin1');
  for (const chunk of text.split('--' + boundary[1].replace(/^"|"$/g, ''))) {
    const m = /name="([^"]+)"(?:; filename="([^"]*)")?[\s\S]*?\r\n\r\n([\s\S]*)\r\n$/.exec(chunk);
    if (m) parts[m[1]] = m[2] !== undefined ? { filename: m[2], data: Buffer.from(m[3], 'latin1') } : Buffer.from(m[3], 'latin1').toString('utf8');
  }
  return parts;
}

function handle(req, res, body) {
  const url = new URL(req.url, 'http://localhost');
  const p = url.pathname.split('/').filter(Boolean).map(decodeURIComponent);
  const route = '/' + p.join('/');
  if (route === '/api/mobile-app-version') return send(res, 200, { version: state.latestMobileVersion });
  if (route === '/auth/login' && req.method === 'POST') {
    const { email, password } = JSON.parse(body.toString() || '{}');
    const u = state.users.find((x) => x.email === email);
    if (!u) return send(res, 404, { success: false, error: 'user_not_found' });
    if (u.password !== password) return send(res, 401, { success: false });
    return login(res, url.searchParams, u);
  }
  if (route === '/auth/google-login/callback') {
    const code = url.searchParams.get('code') || '';
    const email = code.startsWith('standin.') ? Buffer.from(code.slice(8), 'base64url').toString() : '';
    const u = state.users.find((x) => x.email === email && x.google);
    if (!u) return send(res, 404, { success: false, error: 'user_not_found' });
    return login(res, url.searchParams, u);
  }
  if (route === '/debug/dispatcher-event' && req.method === 'POST') {
    dispatcher(JSON.parse(body.toString()));
    return send(res, 200, { success: true });
  }
  if (route === '/debug/faults' && req.method === 'POST') {
    Object.assign(faults, JSON.parse(body.toString()));
    if (faults.dropSessions) Object.keys(sessions).forEach((k) => delete sessions[k]);
    faults.dropSessions = false;
    return send(res, 200, faults);
  }
  if (route === '/debug/state') return send(res, 200, { state, deliveries, images: images.map((i) => ({ shipmentTaskId: i.shipmentTaskId, pictureType: i.pictureType, statusCode: i.statusCode, size: i.imageToUpload.data.length })) });
  const s = sessionOf(req);
  if (!s) return send(res, 401, { success: false, error: 'no session' });
  if (p[0] === 'auth' && p[1] === 'account-selection') {
    const u = user(s);
    if (!u.accounts.includes(p[2])) return send(res, 403, { success: false, error: 'access_denied' });
    s.accountId = p[2];
    return send(res, 200, { success: true, hasSession: false, user: publicUser(u), account: byId(state.accounts, p[2]) });
  }
  if (route === '/auth/logout') {
    Object.keys(sessions).filter((k) => sessions[k] === s).forEach((k) => delete sessions[k]);
    return send(res, 200, { success: true });
  }
  if (p[0] === 'api' && p[1] === 'get-mobile-init-data') {
    const toMobile = Object.assign({
      accountSettings: state.accountSettings[s.accountId] || {},
      packageTypes: state.packageTypes, wrappers: state.wrappers, statuses: state.statuses,
      vehicles: state.vehicles, trailers: state.trailers,
    }, dayData(s, p[2]));
    return send(res, 200, { toMobile });
  }
  if (p[0] === 'standalone-service' && p[1] === 'refreshMobile') return send(res, 200, { toMobile: dayData(s, p[2], true) });
  if (p[0] === 'standalone-service' && p[1] === 'getMobileReceiptOfGoodsData') {
    return send(res, 200, { shipments: goods(p[3].split('|').filter(Boolean)),
      speditorTakeOverFinished: state.speditorTakeOverFinished, groupTakeOverFinished: state.groupTakeOverFinished });
  }
  if (route === '/standalone-service/get-shipments-for-goods') {
    return send(res, 200, goods(null, JSON.parse(body.toString() || '{}').shipmentIds || []));
  }
  if (p[0] === 'standalone-service' && p[1] === 'get-wappers-summary') {
    const sums = {};
    state.shipmentTasks.filter((t) => t.vehicleShipmentId === p[3]).forEach((t) => {
      (cargoOfTask(t).wrapperList || []).forEach((w) => { sums[w.type] = (sums[w.type] || 0) + w.quantity; });
    });
    return send(res, 200, Object.keys(sums).map((k) => `${k}: ${sums[k]}`).join('\n'));
  }
  if (p[0] === 'api' && p[1] === 'vehicle-shipment') {
    const vs = byId(state.vehicleShipments, p[3]);
    return vs ? send(res, 200, withFigures(vs)) : send(res, 404, { success: false });
  }
  if (p[0] === 'api' && p[1] === 'messages') {
    return setTimeout(() => send(res, 200, state.messages.filter((m) => m.driverId === p[2])), faults.messagesDelayMs || 0);
  }
  if (route === '/api/upload-image' && req.method === 'POST') {
    const parts = parseMultipart(req, body);
    const known = state.shipmentTasks.some((t) => t._id === parts.shipmentTaskId);
    if (faults.failUploads > 0 && faults.failUploads--) return send(res, 200, { success: false, doNotRetry: false });
    if (known && parts.imageToUpload) images.push(parts);
    return send(res, 200, { success: known && !!parts.imageToUpload, doNotRetry: !known });
  }
  send(res, 404, { success: false, error: 'not found' });
}

const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    try {
      handle(req, res, Buffer.concat(chunks));
    } catch (e) {
      send(res, 500, { success: false, error: String(e) });
    }
  });
});

// What each client event changes; it returns the ids that the change touched.
const task = (id) => byId(state.shipmentTasks, id) || {};
const shipment = (id) => byId(state.shipments, id) || {};
const cargoOf = (sh) => (sh.cargo = sh.cargo || {});
const apply = {
  'status:changeStatus': (q) => {
    const t = task(q.shipmentTaskId);
    t.statuses = (t.statuses || []).concat([{ code: q.statusCode, date: new Date(q.eventTimestamp).toISOString() }]);
    if (q.subCode) t.statuses.push({ code: q.subCode, date: new Date(q.eventTimestamp).toISOString() });
    if (q.customer) t.recipient = q.customer;
    if (q.paymentType) shipment(q.shipmentId).paymentType = q.paymentType;
    if (q.serialIds) shipment(q.shipmentId).scannedSerialIds = q.serialIds;
    return { taskIds: [t._id], shipmentIds: [q.shipmentId], vhsIds: [t.vehicleShipmentId] };
  },
  'shipmentTask:editShipmentTask': (q) => {
    const t = task(q.shipmentTaskId);
    ['notes', 'senderPersonForAB', 'recipient'].forEach((k) => { if (q[k] !== undefined) t[k] = q[k]; });
    return { taskIds: [t._id] };
  },
  'shipment:return': (q) => {
    const t = task(q.shipmentTaskId);
    const sh = structuredClone(shipment(q.shipmentId));
    Object.assign(sh, { _id: newId(), returnedCargo: q.returnedCargo, waybill: (sh.waybill || '') + '-R' });
    state.shipments.push(sh);
    const rt = { _id: newId(), type: 'TO_SENDER', shipmentId: sh._id, vehicleShipmentId: t.vehicleShipmentId, returnOf: q.shipmentTaskId,
      ordinal: state.shipmentTasks.length, statuses: [{ code: 'st000', date: new Date().toISOString() }] };
    state.shipmentTasks.push(rt);
    return { taskIds: [rt._id], shipmentIds: [sh._id], vhsIds: [t.vehicleShipmentId] };
  },
  'shipment:setEkaer': (q) => { shipment(q.shipmentId).ekaer = q.ekaer; return { shipmentIds: [q.shipmentId] }; },
  'shipment:setWrappers': (q) => {
    const c = cargoOf(shipment(q.shipmentId));
    c[q.isReturnWrapper ? 'returnWrapperList' : 'wrapperList'] = q.wrappers;
    if (q.palletSpace) c.actualPalletSpace = q.palletSpace;
    return { shipmentIds: [q.shipmentId], taskIds: [q.shipmentTaskId] };
  },
  'shipment:addWrapperModification': (q) => {
    const c = cargoOf(shipment(q.shipmentId));
    c.wrapperModifications = (c.wrapperModifications || []).concat([{ type: q.wrapperName, size: q.sizeName, height: q.height, kg: q.weight, quantity: q.quantity }]);
    return { shipmentIds: [q.shipmentId] };
  },
  'shipmentCargo:addSerialId': (q) => {
    const c = cargoOf(shipment(q.shipmentId));
    c.receivedSerialIds = (c.receivedSerialIds || []).concat([q.serialId]);
    return { shipmentIds: [q.shipmentId] };
  },
  'shipmentCargo:removeSerialId': (q) => {
    const c = cargoOf(shipment(q.shipmentId));
    c.receivedSerialIds = (c.receivedSerialIds || []).filter((x) => x !== q.serialId);
    return { shipmentIds: [q.shipmentId] };
  },
  'shipment:setPalletSpace': (q) => { cargoOf(shipment(q._id)).actualPalletSpace = q.actualPalletSpace; return { shipmentIds: [q._id] }; },
  'shipment:takeOverFinished': (q) => {
    const list = q.groupId ? state.groupTakeOverFinished : state.speditorTakeOverFinished;
    const key = q.groupId || q.speditorName;
    if (key && !list.includes(key)) list.push(key);
    return {};
  },
  'shipment:create': (q) => {
    const sh = Object.assign({ _id: newId(), waybill: 'N' + Date.now() }, q.shipment);
    state.shipments.push(sh);
    const t = { _id: newId(), type: q.shipment.taskTypes[0], shipmentId: sh._id, vehicleShipmentId: null, ordinal: 0,
      statuses: [{ code: 'st000', date: new Date().toISOString() }] };
    state.shipmentTasks.push(t);
    return { shipmentIds: [sh._id], taskIds: [t._id] };
  },
  'shipment:delete': (q) => { // made by the dispatcher only
    state.shipments = state.shipments.filter((sh) => sh._id !== q.shipmentId);
    state.shipmentTasks = state.shipmentTasks.filter((t) => t.shipmentId !== q.shipmentId);
    return { deleted: q.shipmentId };
  },
  'shipmentTask:setWrapperCounter': (q) => { task(q.shipmentTaskId).wrapperCounter = q.wrapperCounter; return { taskIds: [q.shipmentTaskId] }; },
  'dailyData:setManualConfirmOfWrappers': (q) => { task(q.shipmentTaskId).manualConfirmOfWrappers = q.isConfirmed; return { taskIds: [q.shipmentTaskId] }; },
  'reorder:reorderRunWithTimeWindows': (q) => {
    q.shipmentTaskIds.forEach((id, i) => { task(id).ordinal = i; });
    return { vhsIds: [q.vehicleShipmentId], taskIds: q.shipmentTaskIds };
  },
  'vehicleShipment:setVehicleShipmentReturnWrapperList': (q) => {
    (byId(state.vehicleShipments, q.vsId) || {}).returnWrapperList = q.wrappers;
    return { vhsIds: [q.vsId] };
  },
  'vehicleShipment:setIsAdrConfirmed': (q, s) => { // only with the password of the session's user
    if (!s || q.password !== user(s).password) return {};
    (byId(state.vehicleShipments, q.vehicleShipment._id) || {}).isAdrConfirmed = q.vehicleShipment.isAdrConfirmed;
    return { vhsIds: [q.vehicleShipment._id] };
  },
  'vehicleShipment:closeRoutingGuide': (q) => { (byId(state.vehicleShipments, q.vehicleShipmentId) || {}).isLocked = true; return { vhsIds: [q.vehicleShipmentId] }; },
  'email:sendEkaerMailByVehicleShipmentIdAndDate': (q) => {
    (byId(state.vehicleShipments, q.vehicle_shipment_id) || {}).startRequested = true;
    return { vhsIds: [q.vehicle_shipment_id] };
  },
  'dailyData:confirmMobileChanges': (q) => ({ vhsIds: q.vehicleShipmentIds }),
  'messages:sendFcmToken': (q) => { state.fcmTokens[q.commonUserId] = q.token; return {}; },
  'vehicle:updatePosition': (q) => { (byId(state.vehicles, q.vehicleId) || {}).position = { lat: q.lat, lon: q.lon }; return {}; },
};

const io = new Server(server, { cookie: false });
const accountSpaces = io.of(/^\/\d+$/);
accountSpaces.use((socket, next) => {
  const s = sessionOf({ headers: socket.handshake.headers });
  const account = s && byId(state.accounts, s.accountId);
  if (!account || '/' + account.uniqueNum !== socket.nsp.name) return next(new Error('no session'));
  socket.data.session = s;
  next();
}).on('connection', (socket) => {
  const u = user(socket.data.session);
  state.mobileMessages.filter((m) => m.driverId === u._id)
    .forEach((m) => socket.emit('serverEvent', { type: 'notify:mobileMessage', payload: { msg: m.msg, driverId: m.driverId } }));
  state.mobileMessages = state.mobileMessages.filter((m) => m.driverId !== u._id); // delivered, told once
  socket.on('clientEvent', (event, ack) => {
    deliveries.push(event.type + '@' + (event.payload && event.payload.eventTimestamp));
    if (faults.holdAcks > 0) faults.holdAcks--; // this ack is lost on the way
    else if (typeof ack === 'function') ack({ success: true });
    applyEvent(event, socket.nsp, socket.data.session);
  });
});

// Applies a client event once (by type and eventTimestamp) and tells the account's apps what
// changed, so that they refresh.
function applyEvent(event, nsp, session) {
  const key = event.type + '@' + (event.payload && event.payload.eventTimestamp);
  if (!apply[event.type] || seenEvents.has(key)) return;
  seenEvents.add(key);
  const ids = apply[event.type](event.payload, session);
  if (ids.deleted) {
    nsp.emit('deleteShipment', ids.deleted);
  } else if (event.type === 'shipment:takeOverFinished') {
    nsp.emit('serverEvent', { type: 'update:speditorTakeOver', payload: { date: new Date(event.payload.date.replace('00:00Z', '00:00:00.000Z')).toISOString(),
      update: { $merge: { speditorTakeOverFinished: state.speditorTakeOverFinished, groupTakeOverFinished: state.groupTakeOverFinished } } } });
  } else if (Object.keys(ids).length) {
    nsp.emit('serverEvent', Object.assign({ taskIds: [], vhsIds: [], driverIds: [], shipmentIds: [] }, ids));
  }
}
dispatcher = (event) => applyEvent(event, accountSpaces);

server.listen(port, '127.0.0.1', () => console.log('listening ' + server.address().port));
